/*
 * Robolectric tests for the statistics consent dialog, the daily counters ping, the page telemetry
 * interface and the notification-permission prompt. Tests start MainActivity or call App and
 * Telemetry directly against the stub cabinet from Stub.server. They check the "stats" and "tele"
 * preference files and the requests the server recorded. Sends that should happen are awaited with
 * Stub.until; sends that should not happen are checked by sleeping briefly and counting requests.
 */
package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;

import cabinet.CabinetServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Statistics consent, counters, the page's telemetry and the notification permission. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clicks a button on the newest dialog, then drains the main looper so the click's work has
     * run before the caller asserts; returns the dialog so its title can be checked.
     */
    private static AlertDialog answer(int button) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test public void answerIsStoredAndReachesServerForSession() throws Exception {
        CabinetServer s = Stub.server();
        Stub.login("consent-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Declining on the first start: the dialog must be the consent dialog, and the answer is
        // stored as asked but not granted.
        assertEquals("Статистика", shadowOf(answer(DialogInterface.BUTTON_NEGATIVE)).getTitle().toString());
        assertTrue(App.asked(app));
        assertFalse(App.consent(app));
        // The server must see the refusal and the current text version, sent under the logged-in
        // session.
        assertTrue(Stub.until(() -> s.received("/lk/app/consent").stream()
            .anyMatch(r -> r.session.equals("consent-1") && r.body.equals("{\"v\":false,\"text_v\":\"2026-09-26\"}"))));
        // "synced" becomes true only after the server has received the answer.
        assertTrue(Stub.until(() -> app.getSharedPreferences("stats", 0).getBoolean("synced", false)));

        // Answered: the next start does not ask again.
        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A second start must not show a new dialog, because the latest dialog is still the one
        // answered above.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(last, ShadowAlertDialog.getLatestDialog());
    }

    @Test public void consentUnderAnotherTextVersionAsksAgain() {
        // Preferences claim an earlier "yes" under an older consent text version, so the start
        // must ask again.
        app.getSharedPreferences("stats", 0).edit().putBoolean("asked", true).putBoolean("consent", true)
            .putString("consent_text_v", "2025-01-01").putBoolean("synced", true).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        // "No" over the stored "yes": a "yes" would start the real AppMetrica in this shared JVM.
        answer(DialogInterface.BUTTON_NEGATIVE);
        SharedPreferences p = app.getSharedPreferences("stats", 0);
        assertFalse(p.getBoolean("consent", true));
        // Answering rewrites the stored text version to the current one, which stops the next
        // start from asking.
        assertEquals(App.CONSENT_TEXT_V, p.getString("consent_text_v", ""));
        assertTrue(App.asked(app));
    }

    @Test public void withoutSessionConsentWaitsUnsynced() throws Exception {
        Stub.server();
        // With no login there is no session to send under, so "synced" is still false after the
        // wait.
        App.setConsent(app, false);
        Thread.sleep(300);
        assertFalse(app.getSharedPreferences("stats", 0).getBoolean("synced", true));
    }

    @Test public void pingSendsCountersOnceADayAndSubtractsOnlyItsSnapshot() throws Exception {
        CabinetServer s = Stub.server();
        for (int i = 0; i < 3; i++) App.event("share");
        Telemetry.maybePing(app);
        // Counted while the ping is on its way: these stay.
        App.event("share");
        App.event("share");
        SharedPreferences p = app.getSharedPreferences("tele", 0);
        assertTrue(Stub.until(() -> !p.getString("last_day", "").isEmpty()));
        // Three events went into the ping's snapshot and two came after it; 5 counted minus the 3
        // sent leaves 2 in the counter, while the server saw "share":3.
        assertEquals(2, p.getInt("f_share", -1));
        assertTrue(s.received("/lk/app/ping").stream().anyMatch(r -> r.body.contains("\"f\":{\"share\":3}")));

        // last_day now holds today, so a second ping on the same day sends nothing.
        int pings = s.received("/lk/app/ping").size();
        Telemetry.maybePing(app);
        Thread.sleep(300);
        assertEquals(pings, s.received("/lk/app/ping").size());
    }

    @Test public void pageTelemetryCountsAllowedEventsAndSendsErrorsOncePerType() throws Exception {
        CabinetServer s = Stub.server();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.PageTelemetry page = (MainActivity.PageTelemetry) shadowOf(a.web).getJavascriptInterface(MainActivity.TELEMETRY);
        // Only some event names are counted: "transcribe" raises its counter, "listen" does not,
        // and text that is not JSON is dropped without an exception.
        page.send("{\"t\":\"e\",\"n\":\"transcribe\"}");
        page.send("{\"t\":\"e\",\"n\":\"listen\"}");
        page.send("not json");
        SharedPreferences p = app.getSharedPreferences("tele", 0);
        assertEquals(1, p.getInt("f_transcribe", 0));
        assertEquals(0, p.getInt("f_listen", 0));

        // Two errors with the same message: only the first is sent, even though its stack and URL
        // differ.
        page.send("{\"t\":\"err\",\"m\":\"TypeError: boom\",\"s\":\"at f (app.js:1)\",\"u\":\"/lk/track/42?from=push\"}");
        page.send("{\"t\":\"err\",\"m\":\"TypeError: boom\",\"s\":\"again\",\"u\":\"/lk/\"}");
        assertTrue(Stub.until(() -> s.received("/lk/app/crash").stream().anyMatch(r -> r.body.contains("boom"))));
        Thread.sleep(300);
        JSONObject[] sent = s.received("/lk/app/crash").stream().filter(r -> r.body.contains("boom"))
            .map(r -> { try { return new JSONObject(r.body); } catch (Exception e) { throw new AssertionError(e); } })
            .toArray(JSONObject[]::new);
        assertEquals(1, sent.length);
        assertEquals("js", sent[0].getString("KIND"));
        // The numeric path segment becomes {id} and the query is dropped; the stack is the message
        // and the page's stack joined by a newline, prefixed "JS: ".
        assertEquals("/lk/track/{id}", sent[0].getString("PATH"));
        assertEquals("JS: TypeError: boom\nat f (app.js:1)", sent[0].getString("STACK_TRACE"));
    }

    @Test public void notificationPermissionIsAskedOnceWhenLoggedInAndConsentAsked() {
        // Consent is answered up front, so no consent dialog can appear; any dialog would be the
        // notification prompt.
        App.setConsent(app, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestDialog()); // logged out: not asked

        Stub.login("notify-1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After login the prompt is the notification dialog, and accepting it requests
        // POST_NOTIFICATIONS under request code 2.
        assertEquals("Уведомления", shadowOf(answer(DialogInterface.BUTTON_POSITIVE)).getTitle().toString());
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);

        AlertDialog last = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Robolectric.buildActivity(MainActivity.class).setup();
        // A third start shows nothing new: the prompt is asked once.
        assertSame(last, ShadowAlertDialog.getLatestDialog());
    }
}
