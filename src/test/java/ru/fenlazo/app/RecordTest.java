/*
 * Drives recording through the page's bridge: each test opens MainActivity, takes its bridge and
 * page token, calls recStart, recStop, recUpload or recDiscard, and polls recState until its JSON
 * reaches the expected "st". The app only asks for RecordService starts, so deliver must follow
 * every call that starts or stops recording: it hands queued starts to the service and destroys
 * the service once it has stopped itself. The microphone is imitated by writing bytes into the
 * file held in the service's static field. Checks then cover what the bridge reports, what
 * CabinetServer received and which files remain.
 */
package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;

import cabinet.CabinetServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The page's recording service and native recording. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * The running service's controller, or null; only deliver replaces it, because Stub.deliver
     * may destroy the service and return null or build a new one.
     */
    private ServiceController<RecordService> svc;
    private MainActivity a;
    private PlayerBridge b;
    /**
     * The page token that open reads after onPageFinished; every bridge call below passes it, and
     * a wrong one gets default answers.
     */
    private String t;

    private void deliver() { svc = Stub.deliver(RecordService.class, svc); }

    private void open() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = Stub.bridge(a);
        t = Stub.token(a);
    }

    /**
     * Polls through Stub.until, which idles the main looper for up to 20 s. It matches the quoted
     * value "st":"<st>" in the raw JSON, so "stopped" is not taken for "stop". On timeout the
     * assertion message carries the last JSON, and the JSON is read again after a match.
     */
    private JSONObject state(String owner, String st) throws Exception {
        boolean reached = Stub.until(() -> b.recState(t, owner).contains("\"st\":\"" + st + "\""));
        assertTrue(st + " " + b.recState(t, owner), reached);
        return new JSONObject(b.recState(t, owner));
    }

    /** The file that the recorder was given; the test writes the microphone's bytes into it. */
    private static File recording(int bytes) throws Exception {
        // The field is read with get(null), so it must be static; it is whatever file the service
        // opened for the current recording.
        Field field = RecordService.class.getDeclaredField("file");
        field.setAccessible(true);
        File f = (File) field.get(null);
        // Overwrites the file with zero bytes of the given length, and that length is what
        // recState later reports as "bytes".
        Files.write(f.toPath(), new byte[bytes]);
        return f;
    }

    /** Records for the owner. */
    private File record(String owner, int bytes) throws Exception {
        assertEquals("ok", b.recStart(t, owner));
        deliver();
        state(owner, "recording");
        // Nothing counts as pending while the recording is still running.
        assertEquals(0, b.recPending(t, owner));
        File f = recording(bytes);
        assertTrue(f.getName().startsWith("rec-" + owner + "-"));
        b.recStop(t);
        state(owner, bytes < 2048 ? "idle" : "stopped");
        // Runs after the stop, so that the service has stopped itself and deliver destroys it.
        deliver();
        return f;
    }

    @Test public void nativeRecordingStopsAndUploadsWithCsrf() throws Exception {
        CabinetServer s = Stub.server();
        Stub.login("rec-1");
        open();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the owner "12a" is still answered "error", while the
        // numeric owners used below get "ok".
        assertEquals("error", b.recStart(t, "12a"));
        File f = record("42", 3_000_000); // a few MB
        // Once a stopped recording is waiting for owner 42, another start is refused with "busy".
        assertEquals("busy", b.recStart(t, "42"));
        JSONObject st = state("42", "stopped");
        String name = st.getString("name");
        assertEquals(3_000_000, st.getLong("bytes"));
        // The upload name is built from an 8-digit date and a 4-digit time, not from the
        // "rec-<owner>-" file name.
        assertTrue(name.matches("zapis-\\d{8}-\\d{4}\\.aac"));
        assertEquals(1, b.recPending(t, "42"));

        // Removing every cookie and then setting only lk_session leaves the upload without
        // lk_csrf, so CabinetServer refuses it.
        CookieManager.getInstance().removeAllCookies(null); // a session without its CSRF cookie
        CookieManager.getInstance().setCookie("https://app.example/lk/", "lk_session=rec-1");
        b.recUpload(t);
        state("42", "error"); // the uploader's thread writes the message just after
        assertTrue(Stub.until(() -> b.recState(t, "42").contains("\"err\":\"Страница устарела — обновите её и отправьте снова.\"")));

        // Sets both cookies again, so the same pending recording can be uploaded a second time.
        Stub.login("rec-1");
        b.recUpload(t);
        state("42", "uploaded");
        assertFalse(f.exists());
        // CabinetServer logs the body as "<name> <size>" under the session cookie, and it stores
        // the full 3,000,000 bytes under data/uploads.
        assertTrue(s.received("/lk/upload").stream().anyMatch(r -> r.session.equals("rec-1") && r.body.equals(name + " 3000000")));
        assertEquals(3_000_000, new File(Stub.data, "uploads/" + name).length());
    }

    @Test public void stopBeforeTheServiceBeginsRecordsNothing() throws Exception {
        open();
        b.recDiscard(t);
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals("ok", b.recStart(t, "45"));
        // The start intent is only queued at this point. The deliver call that follows creates the
        // service, which finds the stop already requested and stops itself without recording.
        b.recStop(t); // the service is not created yet
        deliver();
        assertTrue(Stub.until(() -> shadowOf(svc.get()).isStoppedBySelf()));
        assertEquals("idle", state("45", "idle").getString("st"));
        assertEquals(0, b.recPending(t, "45"));
        // Destroys the service that stopped itself, so its onDestroy runs before the test ends.
        deliver();
    }

    @Test public void refusedMicrophoneReportsPermThenGrantedRecordsAndDiscards() throws Exception {
        open();
        // Clears any kept recording first, so the recStart below is not answered "busy".
        b.recDiscard(t);
        assertEquals("ok", b.recStart(t, "43"));
        // Without RECORD_AUDIO, recStart still answers "ok" and asks the activity to request the
        // permission with request code 3.
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        Stub.answer(a, 3, Manifest.permission.RECORD_AUDIO, false);
        // A denial ends in "idle" with err "perm", and no service start is delivered.
        assertEquals("perm", state("43", "idle").getString("err"));

        assertEquals("ok", b.recStart(t, "43"));
        Stub.answer(a, 3, Manifest.permission.RECORD_AUDIO, true);
        deliver();
        state("43", "recording");
        // 3000 bytes is above the size that record() treats as too short, so this recording is
        // kept as "stopped".
        File f = recording(3000);
        // The notification's stop button.
        svc.withIntent(new android.content.Intent(RecordService.A_REC_STOP)).startCommand(0, 2);
        state("43", "stopped");
        deliver();
        // Discarding a stopped recording deletes its file and returns the owner to "idle".
        b.recDiscard(t);
        state("43", "idle");
        assertFalse(f.exists());

        record("44", 100); // too short to keep
        assertTrue(Stub.until(() -> b.recState(t, "44").contains("\"err\":\"Запись слишком короткая.\"")));
    }

    /**
     * Imitates a process that died mid-recording. The "active" preference names one file, and
     * recState alone (no service running) restores it as a stopped, restored recording with warn
     * "killed".
     */
    @Test public void fileLeftByADeadProcessIsPickedUp() throws Exception {
        open();
        b.recDiscard(t);
        File dir = new File(a.getFilesDir(), "rec");
        dir.mkdirs();
        // The owner and a timestamp are encoded in the file name; the upload name asserted below
        // is derived from that timestamp, with the seconds dropped.
        File cut = new File(dir, "rec-77-20261201-101500.aac");
        Files.write(cut.toPath(), new byte[16_000]);
        File stub = new File(dir, "rec-77-20261202-101500.aac");
        Files.write(stub.toPath(), new byte[100]);
        a.getSharedPreferences("rec", 0).edit().putString("active", cut.getName()).apply();
        JSONObject st = new JSONObject(b.recState(t, "77"));
        assertEquals("stopped", st.getString("st"));
        assertTrue(st.getBoolean("restored"));
        assertEquals("killed", st.getString("warn"));
        // 16,000 bytes are reported as 2000 ms, which is 8 bytes per millisecond.
        assertEquals(2000, st.getLong("ms"));
        assertEquals("zapis-20261201-1015.aac", st.getString("name"));
        // The other 100-byte file for the same owner is not restored but deleted.
        assertFalse(stub.exists());
        b.recDiscard(t);
        assertFalse(cut.exists());
    }

    /**
     * A recording made by the page itself still runs RecordService in the foreground, with the
     * microphone service type, until the page reports it has ended.
     */
    @Test public void pageRecordingRunsTheMicrophoneServiceAndGetsTheMicrophone() throws Exception {
        open();
        b.recording(t, true);
        deliver();
        Notification n = shadowOf(svc.get()).getLastForegroundNotification();
        assertEquals("Идёт запись", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, svc.get().getForegroundServiceType());
        b.recording(t, false);
        deliver();
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        deliver();

        // A one-element array, so the anonymous PermissionRequest can record the grant.
        boolean[] granted = new boolean[1];
        PermissionRequest mic = new PermissionRequest() {
            // The origin is the cabinet URL, so the request is handled as coming from the cabinet
            // page.
            @Override public android.net.Uri getOrigin() { return android.net.Uri.parse(MainActivity.CABINET); }
            @Override public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] r) { granted[0] = true; }
            @Override public void deny() { granted[0] = false; }
        };
        shadowOf(a.web).getWebChromeClient().onPermissionRequest(mic);
        // Without the runtime permission, the WebView request is neither granted nor denied yet:
        // the activity first asks the system with code 3 and grants only after the answer.
        assertFalse(granted[0]);
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        Stub.answer(a, 3, Manifest.permission.RECORD_AUDIO, true);
        assertTrue(granted[0]);
    }
}
