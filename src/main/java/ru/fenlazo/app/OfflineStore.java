/*
 * Keeps audio recordings and their plain-text transcripts on disk for offline use, with the system
 * DownloadManager doing the downloads. save and auto enqueue downloads into a staging folder in
 * external app files and write one JSON meta file per media id into the permanent folder. state,
 * text and finishAll call finish, which moves completed downloads into the permanent folder and
 * clears their download ids, so later status checks rely on the file being present. Meta with kind
 * "cache" marks automatically cached entries, which sweep removes by failure, age or total size;
 * save promotes them to kept entries by dropping that kind.
 */
package ru.fenlazo.app;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Автономное прослушивание записей. Файл скачивает системный DownloadManager во
 * временную папку, откуда он переезжает в постоянную; мета-файл рядом держит
 * связь «запись — файл — расшифровка». Расшифровка сохраняется отдельно: её можно
 * читать офлайн.
 */
final class OfflineStore {

    /** Предел объёма автоматического кэша, 250 МБ. */
    static final long CACHE_LIMIT = 250L * 1024 * 1024;
    /** Срок жизни автоматического кэша, трое суток. */
    static final long CACHE_TTL = 3L * 24 * 3600 * 1000;

    /**
     * Only static helpers; never instantiated.
     */
    private OfflineStore() {
    }

    /**
     * Preferences file and key for the auto-cache switch, stored as the string "on" or "off".
     */
    private static final String PREFS = "offline";
    private static final String PREF_AUTO = "auto";

    /**
     * Папка сохранённого, под filesDir. Заодно переносит сюда файлы из прежней
     * папки во внешней памяти приложения.
     */
    static synchronized File dir(Context context) {
        // The permanent folder lives in internal storage and is created on demand.
        File d = new File(context.getFilesDir(), "offline");
        if (!d.isDirectory()) d.mkdirs();
        // listFiles returns null when the old external folder is absent, so migration runs only
        // while it exists; the folder delete fails while anything is left in it, so the next call
        // retries.
        File old = new File(context.getExternalFilesDir(null), "offline");
        File[] all = old.listFiles();
        if (all != null) {
            // moveInto skips entries that are not plain files, such as subdirectories.
            for (File f : all) moveInto(f, new File(d, f.getName()));
            old.delete();
        }
        return d;
    }

    /** Куда DownloadManager кладёт загрузку, пока она не завершена. */
    private static File stage(Context context) {
        File d = new File(context.getExternalFilesDir(null), "offline-stage");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * Tries a cheap rename first, which can fail when source and target are on different
     * filesystems; on a copy failure the source is kept untouched.
     */
    private static void moveInto(File from, File to) {
        if (!from.isFile()) return;
        if (from.renameTo(to)) return;
        // Переименовать не вышло — копируем потоком. Пишем во временный и
        // переименовываем: упёршись в место на полпути, не оставим обрезок, который
        // потом сочтётся готовым файлом.
        File tmp = new File(to.getParentFile(), to.getName() + ".tmp");
        try (FileInputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        } catch (Exception e) {
            tmp.delete();
            return;
        }
        // The source is deleted only once the complete copy has taken the final name; otherwise
        // the temp file goes and the source stays.
        if (tmp.renameTo(to)) from.delete();
        else tmp.delete();
    }

    /** Завершённые загрузки переносит из staging в постоянную папку. */
    static void finishAll(Context context) {
        // A meta file that fails to parse or finish is skipped, so one bad entry does not stop the
        // others.
        File[] all = dir(context).listFiles((d, n) -> n.endsWith(".json"));
        if (all != null) for (File f : all) try {
            finish(context, new JSONObject(read(f)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles two slots, the audio under "dl" and the transcript under "dlText", each ending up as
     * id plus its suffix in the permanent folder.
     */
    private static synchronized void finish(Context context, JSONObject o) {
        int id = o.optInt("id");
        boolean moved = false;
        String[][] pairs = {{"dl", ".audio"}, {"dlText", ".txt"}};
        for (String[] pr : pairs) {
            long dl = o.optLong(pr[0], -1);
            // A slot whose id is already -1 was moved before; one not yet successful waits for a
            // later call.
            if (dl < 0 || dlStatus(context, dl) != DownloadManager.STATUS_SUCCESSFUL) continue;
            File from = new File(stage(context), id + pr[1]);
            File to = new File(dir(context), id + pr[1]);
            // If an earlier move succeeded but the meta write failed, the staging file is gone
            // while the target exists, so the id is still cleared below.
            if (from.isFile()) moveInto(from, to);
            if (to.isFile()) {
                try {
                    ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).remove(dl);
                    o.put(pr[0], -1);
                    moved = true;
                } catch (Exception ignored) {
                }
            }
        }
        // The object is changed in place, so the caller sees the cleared ids; the meta file is
        // rewritten only when some slot moved.
        if (moved) try {
            write(meta(context, id), o.toString());
        } catch (Exception ignored) {
        }
    }

    private static File meta(Context context, int mediaId) {
        return new File(dir(context), mediaId + ".json");
    }

    /**
     * Only builds the path; the file may not exist yet.
     */
    static File audio(Context context, int mediaId) {
        return new File(dir(context), mediaId + ".audio");
    }

    /** Файл, если полностью скачан, иначе null. */
    static File readyAudio(Context context, int mediaId) {
        return "ready".equals(state(context, mediaId)) ? audio(context, mediaId) : null;
    }

    /**
     * Сохраняет запись для офлайна. Если она уже лежит в автоматическом кэше —
     * переводит её в сохранённые и докачивает расшифровку, если её нет.
     */
    static String save(Context context, int mediaId, int recordId, String title) {
        // state also runs finish, so a just-completed download counts as ready here.
        String st = state(context, mediaId);
        String name = "Запись";
        // Absent, lost or failed entries start a fresh download and overwrite any old meta.
        if (!"ready".equals(st) && !"loading".equals(st)) {
            try {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                if (title != null && !title.trim().isEmpty()) name = title.trim();
                // The audio keeps the visible notification set in request.
                long dl = dm.enqueue(request(context, "https://app.example/lk/media/" + mediaId + "/file",
                        mediaId + ".audio", name));
                long dlText;
                // The transcript is fetched only for a positive record id, and a failure to
                // enqueue it leaves dlText at -1 without failing the audio.
                if (recordId > 0) {
                    try {
                        dlText = dm.enqueue(request(context,
                                        "https://app.example/lk/archive/" + recordId + "/export.txt?kind=plain",
                                        mediaId + ".txt", name + " — текст")
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN));
                    } catch (Exception e) {
                        dlText = -1;
                    }
                } else {
                    dlText = -1;
                }
                // Meta without "kind" is a kept entry, which sweep never deletes.
                JSONObject o = new JSONObject()
                        .put("id", mediaId).put("record", recordId).put("title", name)
                        .put("dl", dl).put("dlText", dlText).put("at", System.currentTimeMillis());
                write(meta(context, mediaId), o.toString());
                App.event("offline_save");
                return "ok";
            } catch (Exception e) {
                // Any failure, including enqueueing the audio or writing the meta, is reported as
                // "err".
                return "err";
            }
        }
        // From here the entry is ready or loading.
        JSONObject o = readMeta(context, mediaId);
        // Only cache entries are promoted; an already kept entry falls through to "exists".
        if (isCache(o)) {
            try {
                // Without "kind", sweep skips the entry and cacheState returns null for it.
                o.remove("kind");
                if (recordId > 0) o.put("record", recordId);
                // The transcript is requested again only when no transcript download is pending,
                // no non-empty text file exists (length is 0 for a missing file) and a record id
                // is known.
                if (o.optLong("dlText", -1) < 0 && new File(dir(context), mediaId + ".txt").length() == 0
                        && recordId > 0) {
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    // Reuses the title stored with the cached entry.
                    String cachedName = o.optString("title", "Запись");
                    try {
                        o.put("dlText", dm.enqueue(request(context,
                                        "https://app.example/lk/archive/" + recordId + "/export.txt?kind=plain",
                                        mediaId + ".txt", cachedName + " — текст")
                                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)));
                    } catch (Exception ignored) {
                    }
                }
                write(meta(context, mediaId), o.toString());
                App.event("offline_save");
                return "ok";
            } catch (Exception e) {
                return "err";
            }
        }
        return "exists";
    }

    private static boolean isCache(JSONObject o) {
        // Null-safe, so a missing meta counts as not cache.
        return o != null && "cache".equals(o.optString("kind"));
    }

    // ---- автоматический кэш

    /** Включено ли автоматическое кэширование записей. По умолчанию включено. */
    static boolean autoOn(Context c) {
        // Any stored value other than "off", including none, counts as on.
        return !"off".equals(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_AUTO, "on"));
    }

    static void setAuto(Context c, boolean on) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_AUTO, on ? "on" : "off").apply();
    }

    /**
     * Качает запись в кэш, если о ней ещё ничего не сохранено. Возвращает, что вышло:
     * "off", "exists", "ok" или "err".
     */
    static synchronized String auto(Context context, int audioId, int recordId, String title) {
        // The switch is checked before anything touches disk or the network.
        if (!autoOn(context)) return "off";
        // Any existing meta, kept or cached and in any state, blocks a new download.
        if (readMeta(context, audioId) != null) return "exists";
        try {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            String name = title != null && !title.trim().isEmpty() ? title.trim() : "Запись";
            // Cached downloads hide the notification that request turns on.
            long dl = dm.enqueue(request(context, "https://app.example/lk/media/" + audioId + "/file",
                            audioId + ".audio", name)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN));
            long dlText = -1;
            if (recordId > 0) try {
                dlText = dm.enqueue(request(context,
                                "https://app.example/lk/archive/" + recordId + "/export.txt?kind=plain",
                                audioId + ".txt", name + " — текст")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN));
            } catch (Exception ignored) {
                // Файл существенен, текст — приложение.
            }
            // "at" drives both the three-day limit and the oldest-first order in sweep.
            write(meta(context, audioId), new JSONObject()
                    .put("id", audioId).put("record", recordId).put("title", name)
                    .put("dl", dl).put("dlText", dlText).put("at", System.currentTimeMillis())
                    .put("kind", "cache").toString());
            App.event("offline_auto");
            return "ok";
        } catch (Exception e) {
            return "err";
        }
    }

    /** Кэш живёт трое суток и занимает не больше 250 МБ: лишнее удаляется, начиная со старого. */
    static synchronized void sweep(Context context) {
        File[] all = dir(context).listFiles((d, n) -> n.endsWith(".json"));
        if (all == null) return;
        long now = System.currentTimeMillis();
        List<JSONObject> cache = new ArrayList<>();
        for (File f : all) {
            try {
                JSONObject o = new JSONObject(read(f));
                // Kept entries are never touched here.
                if (!"cache".equals(o.optString("kind"))) continue;
                int id = o.getInt("id");
                String st = state(context, id);
                // Failed or lost entries go at once, as does anything older than CACHE_TTL; for
                // example, an entry whose "at" is four days before now is removed. Loading entries
                // within the limit are neither removed nor counted.
                if ("failed".equals(st) || "none".equals(st) || now - o.optLong("at") > CACHE_TTL) {
                    remove(context, id);
                } else if ("ready".equals(st)) {
                    cache.add(o);
                }
            } catch (Exception ignored) {
            }
        }
        long size = 0;
        // Only audio files of ready cache entries count toward the limit; transcripts do not.
        for (JSONObject o : cache) size += audio(context, o.optInt("id")).length();
        // Oldest "at" first, so the oldest entries are evicted first.
        cache.sort((a, b) -> Long.compare(a.optLong("at"), b.optLong("at")));
        for (JSONObject o : cache) {
            // Example: ready entries of 100, 120 and 90 MB total 310 MB, above the 250 MB limit;
            // removing the oldest (100 MB) leaves 210 MB and the loop stops.
            if (size <= CACHE_LIMIT) break;
            int id = o.optInt("id");
            size -= audio(context, id).length();
            remove(context, id);
        }
    }

    /** Запрос на загрузку файла в staging. */
    private static DownloadManager.Request request(Context context, String url, String fileName, String title) {
        // DownloadManager fetches on the app's behalf, outside the WebView.
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
        // Сам скачивает от нашего имени — авторизуем cookie сессии.
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) req.addRequestHeader("Cookie", cookie);
        // Identifies the app and its version to the server.
        req.addRequestHeader("User-Agent", "HomyakApp/" + Version.NAME);
        req.setTitle(title);
        req.setDescription("Хомяк · для прослушивания без интернета");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        // Байты кладём в staging во внешней папке приложения; в постоянную папку
        // файл переедет, когда скачан.
        new File(stage(context), fileName).delete();
        // This relative path must match the folder stage() returns.
        req.setDestinationInExternalFilesDir(context, null, "offline-stage/" + fileName);
        return req;
    }

    static String cacheState(Context context, int id) {
        // Returns null for a missing meta or a kept entry.
        if (!isCache(readMeta(context, id))) return null;
        String st = state(context, id);
        // Failed and lost cache entries report "none"; pending, running and ready ones report
        // "cache".
        return "failed".equals(st) || "none".equals(st) ? "none" : "cache";
    }

    static String state(Context context, int mediaId) {
        JSONObject o = readMeta(context, mediaId);
        if (o == null) return "none";
        // finish runs first, so a moved download has "dl" set to -1 and is judged by its file on
        // disk.
        finish(context, o);
        int st = dlStatus(context, o.optLong("dl", -1));
        // С файлом на диске — готово, даже если DownloadManager задачу уже не знает.
        if (st == DownloadManager.STATUS_SUCCESSFUL || (st == -1 && audio(context, mediaId).length() > 0)) return "ready";
        if (st == DownloadManager.STATUS_FAILED) return "failed";
        if (st == -1) return "none"; // менеджер потерял задачу — считаем, что не было
        // Pending, running and paused downloads all count as loading.
        return "loading";
    }

    /** Код статуса загрузки, а -1 — если задачи нет в менеджере. */
    private static int dlStatus(Context context, long dl) {
        // A negative id means the meta holds no download.
        if (dl < 0) return -1;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A failed query or an empty cursor yields -1, the same as an unknown id.
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(dl))) {
            if (c != null && c.moveToFirst())
                return c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        } catch (Exception ignored) {
        }
        return -1;
    }

    static JSONArray list(Context context) {
        JSONArray out = new JSONArray();
        // Each meta file becomes one item; entries in state "none" are skipped but not deleted.
        File[] all = dir(context).listFiles((d, n) -> n.endsWith(".json"));
        if (all == null) return out;
        for (File f : all) {
            try {
                JSONObject o = new JSONObject(read(f));
                int mediaId = o.getInt("id");
                String st = state(context, mediaId);
                if ("none".equals(st)) continue;
                File txt = new File(dir(context), mediaId + ".txt");
                JSONObject item = new JSONObject()
                        .put("id", mediaId)
                        .put("record", o.optInt("record"))
                        .put("title", o.optString("title"))
                        .put("state", st)
                        .put("mb", Math.round(audio(context, mediaId).length() / 104857.6) / 10.0)
                        .put("text", txt.length() > 0)
                        .put("at", o.optLong("at"));
                // "until" is the moment sweep starts treating the entry as expired.
                if ("cache".equals(o.optString("kind"))) item
                        .put("cache", true).put("until", o.optLong("at") + CACHE_TTL);
                out.put(item);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    static boolean any(Context context) {
        // Counts meta files in any state, including failed or lost ones.
        File[] all = dir(context).listFiles((d, n) -> n.endsWith(".json"));
        return all != null && all.length > 0;
    }

    /** Расшифровка для офлайн-чтения. Пустая строка — если не сохраняли. */
    static String text(Context context, int mediaId) {
        JSONObject o = readMeta(context, mediaId);
        // finish runs first so a transcript that just finished downloading is moved before
        // reading.
        if (o != null) finish(context, o);
        File f = new File(dir(context), mediaId + ".txt");
        try {
            // Reads only a non-empty file under 5,000,000 bytes; a missing, empty or larger file
            // gives "".
            if (f.length() > 0 && f.length() < 5_000_000) return read(f);
        } catch (Exception ignored) {
        }
        return "";
    }

    // ---- удаление

    static void remove(Context context, int mediaId) {
        JSONObject o = readMeta(context, mediaId);
        if (o != null) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Cancels any pending download for either slot; DownloadManager.remove also deletes a
            // partially written file.
            for (String key : new String[]{"dl", "dlText"}) {
                long dl = o.optLong(key, -1);
                if (dl >= 0) try {
                    dm.remove(dl);
                } catch (Exception ignored) {
                }
            }
        }
        // Deletes every file of the entry in both folders; a missing file is simply skipped by
        // delete.
        for (String suffix : new String[]{".audio", ".txt", ".json"}) {
            new File(dir(context), mediaId + suffix).delete();
            new File(stage(context), mediaId + suffix).delete();
        }
    }

    /** Удаляет всё сохранённое для записи. */
    static void removeRecord(Context context, int recordId) {
        File[] all = dir(context).listFiles((d, n) -> n.endsWith(".json"));
        if (all == null) return;
        for (File f : all) {
            try {
                JSONObject o = new JSONObject(read(f));
                // Matches on the stored record value, so every media entry sharing this record is
                // removed.
                if (o.optInt("record") == recordId) remove(context, o.getInt("id"));
            } catch (Exception ignored) {
            }
        }
    }

    /** Удаляет всё сохранённое и всё, что осталось в папках. */
    static void purge(Context context) {
        File[] all = dir(context).listFiles((d, n) -> n.endsWith(".json"));
        if (all != null) for (File f : all) {
            try {
                remove(context, new JSONObject(read(f)).getInt("id"));
            } catch (Exception ignored) {
            }
        }
        // After the per-entry removal, wipes leftovers such as temp files, unparsable meta and
        // files from an old migration.
        for (File stray : new File[]{dir(context), stage(context)}) {
            File[] left = stray.listFiles();
            if (left != null) for (File f : left) f.delete();
        }
    }

    /** Id записей, для которых что-то сохранено. */
    static int[] records(Context context) {
        // Built from list, so entries in state "none" are left out; a record shared by several
        // media appears more than once, and entries saved without a record give 0.
        JSONArray l = list(context);
        int[] out = new int[l.length()];
        for (int i = 0; i < out.length; i++) out[i] = l.optJSONObject(i).optInt("record");
        return out;
    }

    private static JSONObject readMeta(Context context, int mediaId) {
        File f = meta(context, mediaId);
        // A missing or unparsable meta file yields null, which callers treat as not saved.
        if (!f.isFile()) return null;
        try {
            return new JSONObject(read(f));
        } catch (Exception e) {
            return null;
        }
    }

    private static String read(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length at open; the loop stops early if the file
            // is shorter.
            byte[] buf = new byte[(int) f.length()];
            int off = 0, n;
            while (off < buf.length && (n = in.read(buf, off, buf.length - off)) > 0) off += n;
            // Decodes only the bytes actually read.
            return new String(buf, 0, off, StandardCharsets.UTF_8);
        }
    }

    private static void write(File f, String text) throws Exception {
        // Truncates and overwrites the file in place rather than appending.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
