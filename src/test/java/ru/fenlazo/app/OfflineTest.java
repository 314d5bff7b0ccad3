/*
 * Tests the offline store through PlayerBridge: saving, state, listing, record text, removal,
 * failure and retry, and the automatic cache with its switch and its expiry sweep. downloadAll
 * stands in for the system download service: it fetches each queued request over HTTPS with the
 * request's headers and marks the request successful or failed, and the bridge's state calls then
 * show the outcome. saveAndDownload is also used by PlayerTest to put a ready offline record in
 * place.
 */
package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Offline records over the system DownloadManager, whose part the tests play. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

    /** The system's part: fetches every queued download with its headers, then marks it done. */
    static void downloadAll(Context c) throws Exception {
        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        List<Long> ids = new ArrayList<>();
        // Ids are collected first and the cursor is closed before any request status is changed.
        try (Cursor all = dm.query(new DownloadManager.Query())) {
            while (all.moveToNext()) ids.add(all.getLong(all.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)));
        }
        for (long id : ids) {
            DownloadManager.Request r = shadowOf(dm).getRequest(id);
            // Finished downloads are skipped, so calling downloadAll again fetches only newly
            // queued requests.
            if (shadowOf(r).getStatus() == DownloadManager.STATUS_SUCCESSFUL) continue;
            HttpsURLConnection con = (HttpsURLConnection) new URL(shadowOf(r).getUri().toString()).openConnection();
            // The app's request headers are copied to the connection, so the stub cabinet gets
            // whatever session headers the request carries.
            for (Pair<String, String> h : shadowOf(r).getRequestHeaders()) con.setRequestProperty(h.first, h.second);
            // Any non-200 answer marks the request failed; the test with media id 404040 relies on
            // this to produce "failed".
            if (con.getResponseCode() != 200) { shadowOf(r).setStatus(DownloadManager.STATUS_FAILED); continue; }
            try (InputStream in = con.getInputStream()) {
                // Writes to the destination the app chose; REPLACE_EXISTING lets a retried
                // download overwrite an earlier file.
                Files.copy(in, new File(shadowOf(r).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
    }

    /** Saves a record through the bridge and lets the downloads finish. */
    static void saveAndDownload(MainActivity a, int id, int record) throws Exception {
        Stub.server();
        Stub.login("offline-1");
        // 3000 bytes of media and a text export for the record, which the assertions below match
        // against the saved file size and offlineText.
        Stub.write("media/" + id, new byte[3000]);
        Stub.write("archive/" + record + "/export.txt", "Текст записи".getBytes(StandardCharsets.UTF_8));
        assertEquals("ok", Stub.bridge(a).offlineSave(Stub.token(a), id, record, "Лекция"));
        downloadAll(a);
    }

    private MainActivity a;
    private PlayerBridge b;
    private String t;

    private void open() throws Exception {
        Stub.server();
        Stub.login("offline-1");
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = Stub.bridge(a);
        t = Stub.token(a);
    }

    @Test public void savedRecordIsListedReadAndRemoved() throws Exception {
        open();
        // Media id 0 is refused with "err" before anything is queued.
        assertEquals("err", b.offlineSave(t, 0, 5, "x"));
        saveAndDownload(a, 21, 5);
        assertEquals("ready", b.offlineState(t, 21));
        // Saving a record that is already ready answers "exists" without queueing again.
        assertEquals("exists", b.offlineSave(t, 21, 5, "Лекция"));
        // The finished audio sits under files/offline as <id>.audio, and the external staging
        // directory is left empty.
        assertEquals(3000, new File(a.getFilesDir(), "offline/21.audio").length());
        assertEquals(0, new File(a.getExternalFilesDir(null), "offline-stage").list().length);
        JSONObject item = new JSONArray(b.offlineList(t)).getJSONObject(0);
        assertEquals(21, item.getInt("id"));
        assertEquals(5, item.getInt("record"));
        assertEquals("Лекция", item.getString("title"));
        assertTrue(item.getBoolean("text"));
        // A record kept on purpose has no "cache" key in its list entry.
        assertFalse(item.has("cache"));
        assertEquals("Текст записи", b.offlineText(t, 21));

        // Removal goes by record number: media 21 was saved with record 5, so removing record 5
        // clears its state, text and list entry.
        b.offlineRemoveRecord(t, 5);
        assertEquals("none", b.offlineState(t, 21));
        assertEquals("", b.offlineText(t, 21));
        assertEquals("[]", b.offlineList(t));
    }

    @Test public void failedDownloadReadsFailedAndIsSavedAgain() throws Exception {
        open();
        // Saving succeeds at first because the failure only shows once the download has run.
        assertEquals("ok", b.offlineSave(t, 404040, 0, ""));
        assertEquals("loading", b.offlineState(t, 404040));
        downloadAll(a); // the cabinet has no such media
        // The stub cabinet has no media under this id, so downloadAll gets a non-200 answer and
        // the state reads "failed".
        assertEquals("failed", b.offlineState(t, 404040));
        // A failed entry can be saved again, getting "ok" instead of "exists".
        assertEquals("ok", b.offlineSave(t, 404040, 0, ""));
        b.offlinePurge(t);
        assertEquals("none", b.offlineState(t, 404040));
    }

    @Test public void autoCacheFollowsItsSwitchAndIsSweptAfterThreeDays() throws Exception {
        open();
        Stub.write("media/41", new byte[2000]);
        Stub.write("media/42", new byte[2000]);
        assertTrue(b.offlineAutoOn(t));
        assertEquals("ok", b.offlineAuto(t, 41, 0, "Кэш"));
        // A second automatic request for the same media answers "exists".
        assertEquals("exists", b.offlineAuto(t, 41, 0, "Кэш"));
        downloadAll(a);
        assertEquals("cache", b.offlineState(t, 41));
        assertTrue(new JSONArray(b.offlineList(t)).getJSONObject(0).getBoolean("cache"));

        // Saving a cached record keeps it for good.
        assertEquals("ok", b.offlineAuto(t, 42, 0, "Кэш"));
        downloadAll(a);
        // Saving a cached item answers "ok" and turns it into a kept record, shown as "ready".
        assertEquals("ok", b.offlineSave(t, 42, 0, "Кэш"));
        assertEquals("ready", b.offlineState(t, 42));

        File meta41 = new File(a.getFilesDir(), "offline/41.json");
        JSONObject o = new JSONObject(new String(Files.readAllBytes(meta41.toPath()), StandardCharsets.UTF_8));
        // Backdates item 41's "at" to just past CACHE_TTL, so the sweep removes it.
        Files.write(meta41.toPath(), o.put("at", System.currentTimeMillis() - OfflineStore.CACHE_TTL - 1000).toString().getBytes(StandardCharsets.UTF_8));
        File meta42 = new File(a.getFilesDir(), "offline/42.json");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(meta42.toPath()), StandardCharsets.UTF_8));
        // Item 42 gets an even older time, at 1 ms, yet survives because a saved record is not
        // swept by age.
        Files.write(meta42.toPath(), saved.put("at", 1).toString().getBytes(StandardCharsets.UTF_8));
        OfflineStore.sweep(a);
        assertEquals("none", b.offlineState(t, 41));
        assertEquals("ready", b.offlineState(t, 42));

        b.offlineSetAuto(t, false);
        assertFalse(b.offlineAutoOn(t));
        // With the switch off, automatic caching answers "off" and queues nothing.
        assertEquals("off", b.offlineAuto(t, 43, 0, "Кэш"));
    }
}
