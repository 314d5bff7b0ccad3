/*
 * Records microphone audio to an AAC file in a foreground service, then posts that file to a
 * server. All progress lives in static volatile fields that the static commands and the running
 * instance share. start moves the state to starting and launches the service with A_REC.
 * onStartCommand then goes foreground, takes a wake lock and posts begin to a private recorder
 * thread, where begin, tick and finish own the MediaRecorder. stop and onDestroy only post finish
 * to that thread. After a stop, upload streams the file on a new thread, discard deletes it, and
 * stateJson reports everything as JSON, recovering a leftover file from disk when the fields were
 * lost with the process.
 */
package ru.fenlazo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Родная запись с микрофона в foreground-сервисе.
 *
 * Состояние хранится в статических полях этого сервиса и отдаётся в JS готовым JSON
 * (stateJson); JS присылает команды start/stop/discard/upload.
 * Если процесс убит — поля обнуляются, но файл на диске остаётся и подбирается по имени
 * rec-<owner>-*.aac.
 */
public class RecordService extends Service {

    /**
     * These are actions read by onStartCommand. A_REC starts a native recording, A_REC_STOP (the
     * notification button) stops it, A_STOP ends the service only when no native recording runs,
     * and A_START only brings the service to the foreground with the wake lock.
     */
    static final String A_START = "ru.fenlazo.app.REC_START";
    static final String A_STOP = "ru.fenlazo.app.REC_STOP";
    static final String A_REC = "ru.fenlazo.app.REC_NATIVE";
    static final String A_REC_STOP = "ru.fenlazo.app.REC_NATIVE_STOP";
    static final String OPEN_REC = "ru.fenlazo.app.OPEN_REC";

    private static final String CHANNEL = "recording";
    private static final int NOTIF_ID = 3;
    /**
     * Zero amplitude, sampled every 250 ms in tick, must last longer than this before the silence
     * warning is set.
     */
    private static final long SILENCE_MS = 15_000L;
    private static final long MAX_MS = 7_200_000L;       // потолок из MediaRecorder (2 часа)
    /**
     * This is 604,800,000 ms; pickUp deletes any rec-*.aac file whose last-modified time is older
     * than this.
     */
    private static final long KEEP_MS = 7L * 86400_000L; // недобранные файлы живут неделю

    // ── единственное состояние ──────────────────────────────────────────────
    private static volatile String st = "idle";      // idle|starting|recording|stopped|uploading|uploaded|error
    private static volatile String err = "";         // причина ошибки ("", "perm", либо текст)
    private static volatile String warn = "";        // "" | "killed" | "silence" | "limit"
    private static volatile String owner = "";       // владелец записи
    /**
     * Holds the file being recorded or waiting for upload. It is set by begin or pickUp and
     * cleared by discard, a failed finish or a successful upload.
     */
    private static volatile File file;
    /**
     * The live duration in stateJson and the notification chronometer both count from this
     * wall-clock time.
     */
    private static volatile long startedAt;
    private static volatile long stoppedMs;          // длительность записи на момент stop — дальше не растёт
    private static volatile float level;
    /**
     * Holds 0..100; it is written only by the upload thread and read by stateJson.
     */
    private static volatile int pct;                 // прогресс upload
    /**
     * When true, stateJson estimates the duration from file size, because stoppedMs was lost with
     * the process.
     */
    private static volatile boolean restored;        // файл подобран с диска после смерти процесса

    /**
     * Set in onCreate and cleared in onDestroy, so the static stop can reach the recorder thread's
     * handler.
     */
    private static volatile RecordService self;

    // ── внутреннее ──────────────────────────────────────────────────────────
    private MediaRecorder rec;
    /**
     * A looper thread created in onCreate; begin, tick and finish are all posted through rh.
     */
    private HandlerThread ht;
    private Handler rh;
    private PowerManager.WakeLock lock;
    /**
     * True from the A_REC command until endService. It blocks A_START and A_STOP from interrupting
     * a native recording and turns on the chronometer and stop button in the notification.
     */
    private boolean nativeMode;
    /**
     * Holds the time the current run of zero samples began, or 0 while sound is present.
     */
    private long silentSince;
    /**
     * Limits the rec_silence event to once per recording, even if the warning clears and returns.
     */
    private boolean silenceReported;

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("rec", MODE_PRIVATE);
    }

    private static File dir(Context c) {
        // Points to private app storage; mkdirs creates the folder on first use.
        File d = new File(c.getFilesDir(), "rec");
        d.mkdirs();
        return d;
    }

    // ════════════════════════════════════════════════════════════════════════
    // статические команды
    // ════════════════════════════════════════════════════════════════════════

    /** Стартует сервис. Возвращает "ok" / "busy" / "error". */
    static synchronized String start(Context c, String asOwner) {
        // A new recording is accepted only from idle or after a finished upload. A stopped or
        // error state keeps its file until it is discarded or uploaded.
        if (!"idle".equals(st) && !"uploaded".equals(st)) return "busy";
        // At least 100 * 1024 * 1024 = 104,857,600 usable bytes are required, checked before owner
        // or state change.
        if (dir(c).getUsableSpace() < 100L * 1024 * 1024) {
            st = "idle"; err = "На телефоне мало места — освободите хотя бы 100 МБ.";
            return "error";
        }
        owner = asOwner;
        // restored is cleared here because stateJson would otherwise keep estimating the duration
        // from file size.
        st = "starting"; err = ""; warn = ""; restored = false;
        try {
            // onStartCommand must reach startForeground after this call. If the system refuses to
            // start the service, the state rolls back to idle with a message.
            c.startForegroundService(new Intent(A_REC).setClass(c, RecordService.class));
        } catch (Exception e) {
            st = "idle"; err = "Не удалось начать запись. Откройте приложение и попробуйте снова.";
            return "error";
        }
        return "ok";
    }

    static void stop(Context c) {
        RecordService s = self;
        // Only a post is made here. finish runs on the recorder thread, which is the only thread
        // that touches rec. A stop while "starting" also returns the state to "idle", so a begin
        // that has not run yet ends the service without recording.
        if (s != null && s.rh != null && ("recording".equals(st) || "starting".equals(st))) {
            s.rh.post(() -> s.finish(""));
        }
        if ("starting".equals(st)) st = "idle";
    }

    /** Разрешение на запись не выдано. */
    static void permDenied() {
        // Leaves idle with err set, which also keeps stateJson from running pickUp until the next
        // start clears err.
        st = "idle"; err = "perm";
    }

    /** Выбросить готовый файл и сбросить состояние. */
    static synchronized void discard(Context c) {
        // Only states without a live recorder or upload are reset; calls during starting,
        // recording or uploading are ignored.
        if ("stopped".equals(st) || "error".equals(st) || "uploaded".equals(st)) {
            if (file != null) file.delete();
            file = null; st = "idle"; err = ""; warn = ""; restored = false;
        }
    }

    /** Отправка файла на сервер в фоновом потоке. */
    static synchronized void upload(Context c) {
        File f = file;
        // The reference is read once into f, so the upload thread keeps working on this file even
        // if the field changes later.
        if (f == null || !("stopped".equals(st) || "error".equals(st))) return;
        st = "uploading"; pct = 0; err = "";
        Context app = c.getApplicationContext();
        // The application context is passed so the thread does not hold the calling component.
        new Thread(() -> doUpload(app, f)).start();
    }

    private static void doUpload(Context c, File f) {
        String url = "https://app.example/lk/upload";
        try {
            // The session and CSRF token come from the WebView cookie store for this URL. Without
            // lk_session, the upload ends at once in the error state.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie == null || !cookie.contains("lk_session=")) {
                fail("Сессия истекла, войдите заново."); return;
            }
            String csrf = "";
            for (String p : cookie.split(";")) {
                p = p.trim();
                // 8 is the length of "lk_csrf=", so csrf gets just the value; if the name appears
                // twice, the last one wins.
                if (p.startsWith("lk_csrf=")) csrf = p.substring(8);
            }
            HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000); con.setReadTimeout(120000);
            con.setDoOutput(true);
            con.setRequestMethod("POST");
            con.setFixedLengthStreamingMode(f.length()); // без этого файл сливается в память целиком
            con.setRequestProperty("Cookie", cookie);
            con.setRequestProperty("X-CSRF", csrf);
            // The name is URL-encoded so any character fits in a header; serverName derives it
            // from the local name.
            con.setRequestProperty("X-File-Name", URLEncoder.encode(serverName(f), "UTF-8"));
            con.setRequestProperty("Content-Type", "application/octet-stream");
            con.setRequestProperty("User-Agent", "HomyakApp/" + Version.NAME);
            long total = f.length(), done = 0;
            try (FileInputStream in = new FileInputStream(f); OutputStream out = con.getOutputStream()) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // Example: with total 200,000 bytes, after one 65,536-byte read pct = 65536 *
                    // 100 / 200000 = 32. Math.max keeps an empty file from dividing by zero.
                    pct = (int) (done * 100 / Math.max(1, total));
                }
            }
            // Only 200 counts as success. The file and state are cleared under the class lock, the
            // same lock the synchronized commands use.
            if (con.getResponseCode() == 200) {
                f.delete();
                synchronized (RecordService.class) { file = null; st = "uploaded"; }
                App.event("rec_upload");
            } else {
                String msg = "";
                // One read of at most 4096 bytes is parsed for a "message" field. With no body, n
                // = -1 gives an empty string, the parse throws, and the generic text is used.
                try (InputStream es = con.getErrorStream()) {
                    if (es != null) {
                        byte[] b = new byte[4096];
                        int n = es.read(b);
                        msg = new JSONObject(new String(b, 0, Math.max(0, n), "UTF-8")).optString("message");
                    }
                } catch (Exception ignored) {}
                fail(msg.isEmpty() ? "Не получилось отправить, попробуйте ещё раз." : msg);
            }
            con.disconnect();
        } catch (Exception e) {
            // Any exception, from the cookie store, connection or streams, ends in the error state
            // with the file kept, so upload can run again.
            fail("Связь оборвалась, попробуйте ещё раз.");
        }
    }

    /**
     * This method is not synchronized; calls from the upload thread rely on the fields being
     * volatile.
     */
    private static void fail(String msg) { st = "error"; err = msg; }

    /**
     * Имя файла на сервере: zapis-<дата>-<ЧЧММ>.aac, из локального имени rec-<owner>-<дата>-<время>.aac.
     */
    private static String serverName(File f) {
        String stamp = f.getName().replace(".aac", "");
        // Example: rec-u1-yyyyMMdd-HHmmss.aac splits into rec, u1, yyyyMMdd and HHmmss, giving
        // zapis-yyyyMMdd-HHmm.aac. The parts land there only when the owner has no hyphen.
        String[] p = stamp.split("-");
        if (p.length >= 4 && p[3].length() >= 4) return "zapis-" + p[2] + "-" + p[3].substring(0, 4) + ".aac";
        // With fewer than four parts, or a fourth part shorter than four characters, the generic
        // name is used.
        return "zapis.aac";
    }

    // ── состояние для JS ────────────────────────────────────────────────────
    static String stateJson(Context c, String asOwner) {
        // после смерти процесса поля пусты — подбираем файл с диска
        if ("idle".equals(st) && err.isEmpty()) pickUp(c, asOwner);
        try {
            JSONObject o = new JSONObject();
            o.put("st", st);
            // для подобранного файла длительность оценивается по размеру (64 кбит/с = 8 байт/мс)
            boolean live = "recording".equals(st);
            File f = file;
            // Example: a restored file of 4,800,000 bytes / 8 = 600,000 ms, or 10 minutes.
            // Otherwise the duration is live time while recording, else stoppedMs, which is frozen
            // at stop.
            long ms = restored && f != null ? f.length() / 8L
                    : (live ? System.currentTimeMillis() - startedAt : stoppedMs);
            o.put("ms", ms);
            o.put("level", level);
            o.put("pct", pct);
            o.put("err", err);
            o.put("warn", warn);
            o.put("name", f != null ? serverName(f) : "");
            o.put("bytes", f != null ? f.length() : 0);
            o.put("restored", restored);
            o.put("at", f != null ? f.lastModified() : 0);
            return o.toString();
        } catch (Exception e) {
            // If building the JSON fails, callers still get a minimal idle state.
            return "{\"st\":\"idle\"}";
        }
    }

    /** Сколько файлов владельца лежит на телефоне, не считая идущей записи. */
    static int pending(Context c, String asOwner) {
        // The prefix includes the trailing hyphen, so owner "u1" does not count files of owner
        // "u12".
        File[] fs = dir(c).listFiles((d, n) -> n.startsWith("rec-" + asOwner + "-") && n.endsWith(".aac"));
        if (fs == null) return 0;
        int k = 0;
        // The file being written is excluded only while the state is recording; a stopped file
        // counts.
        for (File f : fs) if (!f.equals(file) || !"recording".equals(st)) k++;
        return k;
    }

    /** Подбор самого старого годного файла владельца после смерти процесса. Битые файлы владельца
     *  и просроченные файлы любого владельца удаляются. */
    private static synchronized void pickUp(Context c, String asOwner) {
        // Runs only from idle, so a live or stopped session is never replaced by a file from disk.
        if (asOwner == null || asOwner.isEmpty() || !"idle".equals(st)) return;
        File[] fs = dir(c).listFiles((d, n) -> n.startsWith("rec-") && n.endsWith(".aac"));
        if (fs == null || fs.length == 0) return;
        // Sorts oldest first, so the first readable file of this owner is the one kept.
        Arrays.sort(fs, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));

        String active = prefs(c).getString("active", "");
        File mine = null;
        for (File f : fs) {
            boolean old = System.currentTimeMillis() - f.lastModified() > KEEP_MS;
            // 2048 bytes is the same minimum size finish requires for a recording to be kept.
            boolean readable = !old && f.length() >= 2048L;
            if (!readable || !f.getName().startsWith("rec-" + asOwner + "-")) {
                // Deletes unreadable files of this owner and old files of any owner; short but
                // recent files of other owners are left alone.
                if (!readable && (f.getName().startsWith("rec-" + asOwner + "-") || old)) f.delete();
                continue;
            }
            if (mine == null) mine = f;
        }
        if (mine != null) {
            // The picked file becomes a stopped session flagged as restored, ready for upload or
            // discard.
            file = mine; owner = asOwner; st = "stopped"; restored = true;
            // A match with the "active" name written by begin means the recording was cut off by
            // process death. warn becomes "killed" and the marker is removed.
            warn = mine.getName().equals(active) ? WARN_KILLED : "";
            if (mine.getName().equals(active)) prefs(c).edit().remove("active").apply();
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // сам сервис
    // ════════════════════════════════════════════════════════════════════════

    private static final String WARN_KILLED = "killed";

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
        // The recorder thread lives as long as this instance and is quit in onDestroy.
        ht = new HandlerThread("homyak-rec"); ht.start();
        rh = new Handler(ht.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives an empty action and takes the foreground path without recording.
        String a = intent == null ? "" : intent.getAction();
        if (A_REC_STOP.equals(a)) { stop(this); return START_NOT_STICKY; }
        if (A_STOP.equals(a)) {
            // During a native recording A_STOP is ignored; otherwise the lock, notification and
            // service are released.
            if (!nativeMode) { releaseLock(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); }
            return START_NOT_STICKY;
        }
        // повтор A_START поверх родной записи игнорируется
        if (A_START.equals(a) && nativeMode) return START_NOT_STICKY;
        try {
            // From API 30 the microphone foreground type is passed with the notification.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(NOTIF_ID, notif(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIF_ID, notif());
            }
        } catch (Exception e) {
            // Only an A_REC start has a starting state to roll back; other commands just stop the
            // service.
            if (A_REC.equals(a)) {
                st = "idle"; err = "Android не разрешил запись в фоне. Откройте приложение и попробуйте снова.";
            }
            stopSelf();
            return START_NOT_STICKY;
        }
        acquireLock();
        // begin runs on the recorder thread, not on the thread running onStartCommand.
        if (A_REC.equals(a)) { nativeMode = true; rh.post(this::begin); }
        return START_NOT_STICKY;
    }

    private void begin() {
        // Stopped before it began: nothing is recorded, and a begin over a running recorder is
        // dropped.
        if (!"starting".equals(st)) { if (rec == null) endService(); return; }
        // The timestamp becomes the date and time parts that serverName reads back.
        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        File f = new File(dir(this), "rec-" + owner + "-" + ts + ".aac");
        try {
            // The Context constructor is used from API 31; older versions use the no-argument one.
            rec = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(this) : new MediaRecorder();
            rec.setAudioSource(MediaRecorder.AudioSource.MIC);
            rec.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            rec.setAudioChannels(1);
            rec.setAudioSamplingRate(44100);
            rec.setAudioEncodingBitRate(64000);
            // 7,200,000 ms, two hours, fits in an int.
            rec.setMaxDuration((int) MAX_MS);
            rec.setOnInfoListener((mr, w, e) -> {
                // Both listeners post finish to rh, so the recorder is only stopped through the
                // recorder thread's queue; reaching the cap sets the "limit" warning.
                if (w == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) rh.post(() -> finish("limit"));
            });
            rec.setOnErrorListener((mr, w, e) -> rh.post(() -> finish("")));
            rec.setOutputFile(f.getAbsolutePath());
            rec.prepare();
            rec.start();
        } catch (Exception e) {
            // On any setup failure, the recorder and partial file are removed, the state returns
            // to idle with a message, and the service ends.
            if (rec != null) { try { rec.release(); } catch (Exception ig) {} rec = null; }
            f.delete();
            st = "idle"; err = "Микрофон занят другим приложением или недоступен.";
            endService();
            return;
        }
        // file and startedAt are written before st becomes recording, so a reader that sees
        // recording also sees the start time.
        file = f; startedAt = System.currentTimeMillis();
        silentSince = 0; silenceReported = false;
        st = "recording";
        // пометка «это ещё писалось» — чтобы после убийства процесса отличить оборванный от готового
        prefs(this).edit().putString("active", f.getName()).apply();
        updateNotif();
        App.event("rec_start");
        rh.postDelayed(this::tick, 250);
    }

    private void tick() {
        // The loop ends by itself once finish clears rec or the state leaves recording.
        if (rec == null || !"recording".equals(st)) return;
        int amp = 0;
        try { amp = rec.getMaxAmplitude(); } catch (Exception ig) {}
        // Example: amp 8192 gives sqrt(8192 / 32767) ≈ 0.5. The square root lifts quiet levels,
        // and the result is capped at 1.
        level = (float) Math.min(1.0, Math.sqrt(amp / 32767.0));
        // нулевая амплитуда дольше SILENCE_MS — микрофон, вероятно, недоступен
        long now = System.currentTimeMillis();
        if (amp == 0) {
            // The first zero sample starts the timer; later zero samples raise the warning once
            // more than 15,000 ms have passed.
            if (silentSince == 0) silentSince = now;
            else if (now - silentSince > SILENCE_MS && !WARN_SILENCE.equals(warn)) {
                warn = WARN_SILENCE; updateNotif();
                if (!silenceReported) { silenceReported = true; App.event("rec_silence"); }
            }
        } else {
            silentSince = 0;
            if (WARN_SILENCE.equals(warn)) { warn = ""; updateNotif(); } // звук вернулся — тревога снимается
        }
        rh.postDelayed(this::tick, 250);
    }

    private static final String WARN_SILENCE = "silence";

    private void finish(String why) {
        // Repeated finishes from stop, the listeners and onDestroy do nothing after the first.
        if (rec == null) return;
        // The duration is taken before rec.stop, so the time spent stopping is not counted.
        long dur = System.currentTimeMillis() - startedAt;
        boolean ok = true;
        // A RuntimeException from stop marks the recording unusable, and the file is deleted
        // below.
        try { rec.stop(); } catch (RuntimeException e) { ok = false; }
        try { rec.release(); } catch (Exception ig) {}
        rec = null;
        prefs(this).edit().remove("active").apply();
        File f = file;
        if (!ok || f == null || f.length() < 2048) {
            if (f != null) f.delete();
            file = null; st = "idle"; err = "Запись слишком короткая.";
        } else {
            stoppedMs = dur; st = "stopped";
            // причина остановки заменяет предупреждение; без неё сохраняется только тревога тишины
            if (!why.isEmpty()) warn = why;
            else if (!WARN_SILENCE.equals(warn)) warn = "";
        }
        // Resetting level means stateJson shows no input once recording has ended.
        level = 0f;
        endService();
    }

    private void endService() {
        // Shared by finish and the failure paths of begin, so every end of a native recording
        // clears nativeMode and the lock.
        nativeMode = false;
        releaseLock();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void acquireLock() {
        if (lock == null) {
            lock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "homyak:rec");
            // Not reference-counted, so one release frees the lock whatever the number of
            // acquires.
            lock.setReferenceCounted(false);
            // The timeout is 7,200,000 + 600,000 = 7,800,000 ms, 130 minutes.
            lock.acquire(MAX_MS + 600_000L); // верхняя страховка: потолок записи + запас, не вечно
        }
    }

    private void releaseLock() {
        // The isHeld check covers a lock the timeout has already released.
        if (lock != null && lock.isHeld()) lock.release();
        lock = null;
    }

    private Notification notif() {
        // Creating a channel with an existing id does not add a second one, so this runs for every
        // notification.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Запись", NotificationManager.IMPORTANCE_LOW));
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_play)
                .setContentTitle("Идёт запись")
                .setContentText(WARN_SILENCE.equals(warn)
                        ? "Микрофон не слышно — возможно, он занят (звонок?)"
                        : "Хомяк записывает звук с микрофона")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 7, new Intent(this, MainActivity.class)
                        .setAction(OPEN_REC), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // таймер и кнопка «Остановить» — только у родной записи
        if (nativeMode && startedAt > 0) {
            b.setUsesChronometer(true).setWhen(startedAt).setShowWhen(true)
                    .addAction(new Notification.Action.Builder(null, "Остановить",
                            PendingIntent.getService(this, 8, new Intent(A_REC_STOP)
                                    .setClass(this, RecordService.class),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
        return b.build();
    }

    private void updateNotif() {
        // Reusing NOTIF_ID replaces the foreground notification, for example when the silence
        // warning changes its text.
        try { getSystemService(NotificationManager.class).notify(NOTIF_ID, notif()); }
        catch (Exception ig) {}
    }

    @Override
    public void onDestroy() {
        // finish is queued before quitSafely, which still delivers messages already due, so what
        // was recorded gets stopped and kept.
        if (rh != null) rh.post(() -> finish("")); // смахнули/убили во время записи — сохранить то, что есть
        releaseLock();
        self = null;
        if (ht != null) ht.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent i) { return null; }
}
