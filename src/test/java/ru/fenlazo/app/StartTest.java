/*
 * Covers start-up and the bridge's guard. MainActivity loads the cabinet URL and gives a fresh
 * token to the page only when the cabinet page finishes loading. A push opens its URL only if it
 * carries this device's key and stays inside the cabinet. Notification intents become page events,
 * and a failed install is shown once. Bridge methods answer with real values only for the current
 * token and return fixed empty defaults for any other.
 */
package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowInsets;

import cabinet.CabinetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, opening from a push and the bridge's basics. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The token is handed out only through evaluated JavaScript after the cabinet's
     * onPageFinished. version answers 14 for the right token and 0 for one with an extra
     * character.
     */
    @Test public void opensCabinetAndHandsTheBridgeTokenToItsPageOnly() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(MainActivity.CABINET, shadowOf(a.web).getLastLoadedUrl());
        assertTrue(a.web.getSettings().getJavaScriptEnabled());
        String token = Stub.token(a);
        assertEquals(14, Stub.bridge(a).version(token));
        assertEquals(0, Stub.bridge(a).version(token + "x"));
        assertNotNull(shadowOf(a.web).getJavascriptInterface(MainActivity.TELEMETRY));

        String before = shadowOf(a.web).getLastEvaluatedJavascript();
        // onPageFinished for another origin evaluates nothing, so the last script is still the
        // same string instance.
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, "https://elsewhere.example/");
        assertSame(before, shadowOf(a.web).getLastEvaluatedJavascript());
        // Each activity gets its own token.
        assertNotEquals(token, Stub.token(Robolectric.buildActivity(MainActivity.class).setup().get()));
    }

    /**
     * Builds the push's open intent: the URL, a nonce "n" and the key "k" that MainActivity
     * compares with this device's key.
     */
    private static Intent openUrl(String url, String key) {
        return new Intent(MainActivity.OPEN_URL).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
            .putExtra("url", url).putExtra("n", "nonce-0123456789abcdef").putExtra("k", key);
    }

    @Test public void pushOpensItsUrlOnlyWithThisDevicesKey() throws Exception {
        CabinetServer s = Stub.server();
        String url = MainActivity.CABINET + "track/5";
        // Push.openKey(app) gives the matching key: the URL is loaded and a push-ack with "opened"
        // reaches CabinetServer.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, openUrl(url, Push.openKey(app))).setup().get();
        assertEquals(url, shadowOf(a.web).getLastLoadedUrl());
        assertTrue(Stub.until(() -> s.received("/lk/app/push-ack").stream().anyMatch(r -> r.body.contains("\"opened\""))));

        // With a wrong key, the push's URL is dropped and the cabinet home page loads instead.
        a = Robolectric.buildActivity(MainActivity.class, openUrl(url, "forged")).setup().get();
        assertEquals(MainActivity.CABINET, shadowOf(a.web).getLastLoadedUrl());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Even with the right key, a URL on another host leaves the loaded page unchanged, while a
        // cabinet URL with a query is opened.
        c.newIntent(openUrl("https://evil.example/lk/", Push.openKey(app)));
        assertEquals(MainActivity.CABINET, shadowOf(c.get().web).getLastLoadedUrl());
        c.newIntent(openUrl(url + "?x=1", Push.openKey(app)));
        assertEquals(url + "?x=1", shadowOf(c.get().web).getLastLoadedUrl());
    }

    @Test public void notificationsBringUpPlayerRecorderAndInstallFailure() {
        // Cold start: the page hears "player" once it has loaded, after its token.
        MainActivity cold = Robolectric.buildActivity(MainActivity.class, new Intent(PlayerService.OPEN_PLAYER)).setup().get();
        // Nothing is evaluated before the page has loaded. The "player" event is held back until
        // then, and it follows the token.
        assertNull(shadowOf(cold.web).getLastEvaluatedJavascript());
        assertNotNull(Stub.token(cold));
        assertTrue(shadowOf(cold.web).getLastEvaluatedJavascript().endsWith("{detail:\"player\"}));"));

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Stub.token(c.get());
        // Once a page holds a token, a notification's intent is dispatched to it at once: "player"
        // for the player and "rec" for the recorder.
        c.newIntent(new Intent(PlayerService.OPEN_PLAYER));
        assertTrue(shadowOf(c.get().web).getLastEvaluatedJavascript().contains("\"player\""));
        c.newIntent(new Intent(RecordService.OPEN_REC));
        assertTrue(shadowOf(c.get().web).getLastEvaluatedJavascript().contains("\"rec\""));

        // failedPending makes the receiver start the FAILED activity even for an empty intent.
        // Handling that intent clears the flag and shows the dialog.
        InstallReceiver.failedPending = true;
        new InstallReceiver().onReceive(app, new Intent());
        Intent failed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InstallReceiver.FAILED, failed.getAction());
        c.newIntent(failed);
        assertFalse(InstallReceiver.failedPending);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Обновление не установилось", shadowOf(d).getTitle().toString());
        // A second FAILED with nothing pending shows nothing new.
        c.newIntent(failed);
        // With the flag already cleared, the second FAILED intent leaves the same dialog as the
        // latest.
        assertSame(d, ShadowAlertDialog.getLatestDialog());
    }

    @Test public void bridgeBasicsAnswerTheTokenAndRefuseAnyOther() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerBridge b = Stub.bridge(a);
        String t = Stub.token(a);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        assertTrue(b.online(t));
        // online follows the registered network callbacks, not a fresh query: onLost makes it
        // false and onAvailable makes it true again.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(cm.getActiveNetwork());
        assertFalse(b.online(t));
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
        assertTrue(b.online(t));
        float d = a.getResources().getDisplayMetrics().density;
        // The insets are given in pixels and reported in dp. With density d, Math.round(24*d) and
        // Math.round(48*d) come back as "24,48".
        a.web.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setSystemWindowInsets(Insets.of(0, Math.round(24 * d), 0, Math.round(48 * d))).build());
        assertEquals("24,48", b.insets(t));
        assertEquals("1.6.17", b.appVersion(t));
        b.openSettings(t);
        // openSettings and haptic run their work on the main looper, so it must be idled before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ru.fenlazo.app", settings.getDataString());
        b.haptic(t, "reject");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        // Every guarded method returns its fixed default for a wrong token, and offlineAutoOn does
        // the same for null. The actions started here start no activity.
        String bad = "wrong";
        assertFalse(b.online(bad));
        assertEquals("", b.insets(bad));
        assertEquals("", b.appVersion(bad));
        assertEquals("", b.state(bad));
        assertEquals(0, b.savedPos(bad, "k"));
        assertEquals("[]", b.offlineList(bad));
        assertEquals("", b.offlineSave(bad, 1, 1, "k"));
        assertEquals("{}", b.updateInfo(bad));
        assertEquals("{\"st\":\"idle\"}", b.recState(bad, "1"));
        assertEquals(0, b.recPending(bad, "1"));
        assertEquals("error", b.recStart(bad, "1"));
        assertFalse(b.offlineAutoOn(null));
        b.openSettings(bad);
        b.shareText(bad, "text");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
