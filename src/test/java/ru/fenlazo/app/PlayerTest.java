/*
 * Tests the player as the page drives it: PlayerBridge calls start PlayerService, deliver hands
 * the started intent to a service controller, and the state JSON read back through the bridge is
 * polled for status, id, title, duration, position, speed and sleep time. ShadowMediaPlayer
 * supplies fake durations, and the stub cabinet either serves media bytes or, without a login
 * cookie, makes the preflight report expired access. Each test ends with stop and waits for idle,
 * so the service is quiet before the next test.
 */
package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Handler;
import android.webkit.CookieManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The player: bridge → PlayerService, preflight against the cabinet, then MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private ServiceController<PlayerService> svc;

    /**
     * Passes the current controller to Stub.deliver and keeps the one it returns, so later calls
     * use that controller.
     */
    private void deliver() { svc = Stub.deliver(PlayerService.class, svc); }

    private static JSONObject state(PlayerBridge b, String t, String st) throws Exception {
        // Polls until the state shows the wanted status; the status is the failure message, so a
        // timeout names the state it was waiting for.
        assertTrue(st, Stub.until(() -> b.state(t).contains("\"st\":\"" + st + "\"")));
        return new JSONObject(b.state(t));
    }

    @Test public void playsControlsAndStops() throws Exception {
        Stub.server();
        Stub.write("media/7", new byte[4000]);
        Stub.login("player-1");
        // Every data source reports a 600000 ms duration, which the clamping checks below rely on.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerBridge b = Stub.bridge(a);
        String t = Stub.token(a);

        // With no player started, toggle starts nothing.
        b.toggle(t); // no player yet: dropped
        assertNull(Stub.started());
        b.play(t, 7, "rec-7", "Лекция");
        deliver();
        JSONObject s = state(b, t, "playing");
        assertEquals(7, s.getInt("id"));
        assertEquals("Лекция", s.getString("title"));
        assertEquals(600_000, s.getLong("dur"));

        b.toggle(t);
        // 700000 ms is past the 600000 ms duration, so the position is clamped to 600000; pausing
        // first keeps playback from completing at the end.
        b.seekTo(t, 700_000); // past the end: clamped (paused first, so it does not complete)
        deliver();
        state(b, t, "paused");
        assertTrue(Stub.until(() -> b.state(t).contains("\"pos\":600000,")));
        b.seekTo(t, 120_000);
        b.setSpeed(t, 1.5f);
        // 3f is not an accepted speed, so the state keeps 1.5.
        b.setSpeed(t, 3f); // not one of the four speeds: ignored
        b.sleep(t, 30);
        deliver();
        assertTrue(Stub.until(() -> b.state(t).contains("\"pos\":120000,") && !b.state(t).contains("\"sleepAt\":0}")));
        s = new JSONObject(b.state(t));
        assertEquals(1.5, s.getDouble("speed"), 0.001);
        // A 30 minute sleep timer must end later than 29 minutes from now, which leaves room for
        // the time spent polling.
        assertTrue(s.getLong("sleepAt") > System.currentTimeMillis() + 29 * 60_000L);

        // Skip takes seconds: 120000 + 5000 ms gives 125000.
        b.skip(t, 5); // seconds
        deliver();
        assertTrue(Stub.until(() -> b.state(t).contains("\"pos\":125000,")));
        // −90 s is limited to −60 s: 125000 − 60000 = 65000.
        b.skip(t, -90); // past the 60 s limit: held to it
        deliver();
        assertTrue(Stub.until(() -> b.state(t).contains("\"pos\":65000,")));

        b.stop(t);
        deliver();
        state(b, t, "idle");
        // Intents are delivered inside the poll, since the service may need more than one delivery
        // before it stops.
        assertTrue(Stub.until(() -> { deliver(); return !PlayerService.running; }));
        // The last position is stored under the key "rec-7" and survives the stop.
        assertEquals(65_000, b.savedPos(t, "rec-7"));
    }

    @Test public void tickGoesOnAfterTheStreamRebuffers() throws Exception {
        Stub.server();
        Stub.write("media/9", new byte[4000]);
        Stub.login("player-2");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerBridge b = Stub.bridge(a);
        String t = Stub.token(a);
        b.play(t, 9, "rec-9", "Поток");
        deliver();
        state(b, t, "playing");
        // The service's handler and MediaPlayer are read by reflection so buffering events can be
        // fired on the handler's thread.
        Handler ph = ReflectionHelpers.getField(svc.get(), "ph");
        MediaPlayer mp = ReflectionHelpers.getField(svc.get(), "mp");
        ph.post(() -> shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0));
        // Two seconds of handler time let a tick run while buffering, so the state shows
        // "loading".
        shadowOf(ph.getLooper()).idleFor(Duration.ofSeconds(2)); // a tick comes while loading
        state(b, t, "loading");
        ph.post(() -> shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0));
        // Twelve seconds of ticks cross the ten-tick save point, so at least 10000 ms must be
        // stored for "rec-9".
        shadowOf(ph.getLooper()).idleFor(Duration.ofSeconds(12)); // the position is saved every 10 ticks
        state(b, t, "playing");
        assertTrue(b.savedPos(t, "rec-9") >= 10_000);
        b.stop(t);
        deliver();
        state(b, t, "idle");
        deliver();
    }

    @Test public void preflightTellsExpiredAccessFromUnknownMedia() throws Exception {
        Stub.server();
        // Without cookies there is no session, so the preflight against the cabinet ends in an
        // error state with err "expired".
        CookieManager.getInstance().removeAllCookies(null);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        PlayerBridge b = Stub.bridge(a);
        String t = Stub.token(a);
        b.play(t, 8, "rec-8", "Без входа");
        deliver();
        JSONObject s = state(b, t, "error");
        assertEquals("expired", s.getString("err"));

        // Id 0 starts nothing, just as in the offline test's "err" case.
        b.play(t, 0, "none", "x"); // no id: not started
        assertNull(Stub.started());
        b.stop(t);
        deliver();
        state(b, t, "idle");
        deliver();
    }

    @Test public void localOfflineFileIsPlayedWithoutTheServer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(90_000, 0));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No Stub.server call precedes this one, so any server used by the offline save comes from
        // saveAndDownload; playback then uses the local file with a 90000 ms duration.
        OfflineTest.saveAndDownload(a, 31, 0);
        PlayerBridge b = Stub.bridge(a);
        String t = Stub.token(a);
        b.play(t, 31, "rec-31", "Офлайн");
        deliver();
        assertEquals(90_000, state(b, t, "playing").getLong("dur"));
        // Playing from the offline store raises the "offline_play" counter to 1.
        assertEquals(1, a.getSharedPreferences("tele", 0).getInt("f_offline_play", 0));
        b.stop(t);
        deliver();
        state(b, t, "idle");
        deliver();
    }
}
