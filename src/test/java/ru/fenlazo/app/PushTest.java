/*
 * Tests push token registration and displayed notifications through PushService and Push against
 * the stub cabinet. A token is registered only with a session, once per token and session, and
 * token errors are reported once per error text. Incoming pushes go through real RECEIVE
 * broadcasts to Firebase's receiver, which reaches PushService through a bound service. The
 * resulting notification must carry the URL, nonce and device key that MainActivity.handle checks.
 * A push without title and body shows nothing, and a URL outside the cabinet prefix is replaced by
 * the cabinet root.
 */
package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import cabinet.CabinetServer;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push token and showing a push. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test public void newTokenRegistersWithTheSessionOnce() throws Exception {
        CabinetServer s = Stub.server();
        PushService svc = Robolectric.setupService(PushService.class);
        // With no login yet, the new token must not reach the register endpoint.
        svc.onNewToken("token-anon");
        Thread.sleep(300);
        assertTrue(s.received("/lk/push/register").stream().noneMatch(r -> r.body.contains("token-anon")));

        Stub.login("push-1");
        svc.onNewToken("token-1");
        // With a session, the body starts with the token followed by the app code.
        assertTrue(Stub.until(() -> s.received("/lk/push/register").stream()
            .anyMatch(r -> r.session.equals("push-1") && r.body.startsWith("{\"token\":\"token-1\",\"app_code\":40"))));
        // "sent_token" is stored after the send, so maybeSend for the same token and session sends
        // nothing more.
        assertTrue(Stub.until(() -> "token-1".equals(app.getSharedPreferences("push", 0).getString("sent_token", ""))));
        Push.maybeSend(app);
        Thread.sleep(300);
        assertEquals(1, s.received("/lk/push/register").stream().filter(r -> r.body.contains("token-1")).count());

        // Logging in as another account makes the same token register again under the new session.
        Stub.login("push-2"); // another account: sent again
        Push.maybeSend(app);
        assertTrue(Stub.until(() -> s.received("/lk/push/register").stream()
            .anyMatch(r -> r.session.equals("push-2") && r.body.contains("token-1"))));
    }

    @Test public void tokenErrorIsReportedOncePerCode() throws Exception {
        CabinetServer s = Stub.server();
        Stub.login("push-err");
        // The host's part: the system starts Firebase's init provider with the app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.fenlazo.app.firebaseinitprovider");
        // Once Firebase has started with the app, the activity start leads to a token error report
        // whose text starts with "TOKEN ".
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Stub.until(() -> s.received("/lk/push/register").stream()
            .anyMatch(r -> r.session.equals("push-err") && r.body.startsWith("{\"error\":\"TOKEN "))));
        // The same error text sent twice reaches the server only once, because "err_sent" holds
        // the last text already reported.
        Push.report(app, "TOKEN same");
        assertTrue(Stub.until(() -> "TOKEN same".equals(app.getSharedPreferences("push", 0).getString("err_sent", ""))));
        Push.report(app, "TOKEN same");
        Thread.sleep(300);
        assertEquals(1, s.received("/lk/push/register").stream().filter(r -> r.body.contains("TOKEN same")).count());
    }

    /** A push as Play services deliver it: a RECEIVE broadcast to Firebase's receiver in the app. */
    private void push(String... kv) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
            .putExtra("from", "100000000001");
        // Arguments come in key, value pairs, so the loop steps by two.
        for (int k = 0; k < kv.length; k += 2) i.putExtra(kv[k], kv[k + 1]);
        app.sendBroadcast(i);
    }

    @Test public void pushShowsNotificationThatOpensItsCabinetUrl() throws Exception {
        CabinetServer s = Stub.server();
        // The system's part: Firebase binds the app's MESSAGING_EVENT service to hand it the push.
        PushService svc = Robolectric.setupService(PushService.class);
        Intent bind = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Binding the messaging action is routed to the PushService created above, so Firebase's
        // receiver can hand it the push.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
            new ComponentName(app, PushService.class), svc.onBind(bind));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        push("url", "https://cabinet.example/lk/"); // no title, no body
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // A push with neither title nor body posts no notification, even after waiting and
        // draining the main looper.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        // The nonce must come back both in the content intent's "n" extra and in the "delivered"
        // acknowledgement.
        String nonce = "nonce-push-0123456789";
        push("title", "Готово", "body", "Расшифровка готова", "url", "https://cabinet.example/lk/archive/5", "n", nonce);
        assertTrue(Stub.until(() -> !shadowOf(nm).getAllNotifications().isEmpty()));
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("Готово", all.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Расшифровка готова", all.get(0).extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(all.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.OPEN_URL, open.getAction());
        assertEquals("https://cabinet.example/lk/archive/5", open.getStringExtra("url"));
        assertEquals(nonce, open.getStringExtra("n"));
        // The "k" extra equals the device key, which is what MainActivity.handle compares before
        // loading the URL.
        assertEquals(Push.openKey(app), open.getStringExtra("k"));
        assertTrue(Stub.until(() -> s.received("/lk/app/push-ack").stream()
            .anyMatch(r -> r.body.equals("{\"n\":\"" + nonce + "\",\"ev\":\"delivered\"}"))));

        // A URL outside the cabinet prefix is not kept: the notification's intent opens the
        // cabinet root instead.
        push("body", "x", "url", "https://evil.example/lk/");
        assertTrue(Stub.until(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
            MainActivity.CABINET.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("url")))));
    }
}
