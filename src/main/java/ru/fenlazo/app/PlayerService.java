/*
 * Plays audio in a foreground service and runs every player operation on one background
 * HandlerThread. Start intents, media-session callbacks, notification buttons, audio-focus changes
 * and the noisy-audio receiver all post onto that thread, where the player methods change plain
 * fields without locking. Each state change ends in push, which publishes an immutable Snap for
 * other threads to read through snapJson, updates the MediaSession and reposts the notification. A
 * load first looks for a ready local file; otherwise it probes the network URL on a short-lived
 * thread, and a generation counter discards results from superseded loads. Playback positions are
 * stored per key in SharedPreferences so a later load of the same item can resume.
 */
package ru.fenlazo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Нативный плеер-сервис. Вся обработка — на СВОЁМ HandlerThread.
 */
public class PlayerService extends Service {

    /**
     * OPEN_PLAYER opens MainActivity from the session and the notification. handle reads extras
     * for the A_* actions: "id", "key" and "title" for play, "ms" for seek, "d" for skip, "s" for
     * speed and "m" minutes for sleep.
     */
    static final String OPEN_PLAYER = "ru.fenlazo.app.OPEN_PLAYER";
    static final String A_PLAY = "ru.fenlazo.app.P_PLAY";
    static final String A_TOGGLE = "ru.fenlazo.app.P_TOGGLE";
    static final String A_SEEK = "ru.fenlazo.app.P_SEEK";
    static final String A_SKIP = "ru.fenlazo.app.P_SKIP";
    static final String A_SPEED = "ru.fenlazo.app.P_SPEED";
    static final String A_SLEEP = "ru.fenlazo.app.P_SLEEP";
    static final String A_STOP = "ru.fenlazo.app.P_STOP";

    private static final String CHANNEL = "player";
    private static final int NOTIF_ID = 2;
    /**
     * skip clamps each request to ±60000 ms, so a skip of 90000 moves only 60 s.
     */
    private static final long SKIP_MAX = 60000L;

    /**
     * Set in onCreate and cleared in onDestroy; volatile so other threads see the change without
     * locking.
     */
    static volatile boolean running;
    // ОДИН немутабельный снимок состояния: snapJson читает его целиком.
    static final class Snap {
        /**
         * Published before any playback and again in onDestroy. With st "idle", pos() returns
         * basePos, which is 0.
         */
        static final Snap IDLE = new Snap(0, "", "", "idle", "", 0, 0, 0, 1f, 0);
        /**
         * basePos is the player position in ms captured at baseTime, an elapsedRealtime stamp;
         * sleepAt is a wall-clock deadline in ms, or 0 for none.
         */
        final int id; final String key, title, st, err; final long basePos, baseTime, dur; final float speed; final long sleepAt;
        Snap(int id, String key, String title, String st, String err, long basePos, long baseTime, long dur, float speed, long sleepAt) {
            this.id=id; this.key=key; this.title=title; this.st=st; this.err=err; this.basePos=basePos; this.baseTime=baseTime; this.dur=dur; this.speed=speed; this.sleepAt=sleepAt;
        }
        /**
         * Extrapolates the position without touching the player, and only while playing. Example:
         * basePos 10000, 2000 ms since baseTime and speed 1.5 give 13000; with dur 12000 the
         * result is capped at 12000.
         */
        long pos() { if (!"playing".equals(st)) return basePos; long p = basePos + (long)((SystemClock.elapsedRealtime() - baseTime) * speed); return dur>0 ? Math.min(p, dur) : p; }
    }
    /**
     * Only push replaces it, and it swaps the whole object, so a reader never sees fields from two
     * different states.
     */
    private static volatile Snap snap = Snap.IDLE;

    /**
     * Copies snap into a local once so every field comes from one snapshot even if push swaps it
     * meanwhile; pos is computed at the moment of the call.
     */
    static String snapJson() {
        Snap s = snap;
        try {
            return new JSONObject()
                .put("id", s.id).put("key", s.key).put("title", s.title).put("st", s.st).put("err", s.err)
                .put("pos", s.pos()).put("dur", s.dur).put("speed", s.speed).put("sleepAt", s.sleepAt).toString();
        } catch (Exception e) { return "{\"st\":\"idle\"}"; }
    }

    /**
     * ph is the handler of the worker thread; the fields below are changed only from tasks run on
     * it.
     */
    private HandlerThread ht; private Handler ph;
    /**
     * mp is null between releasePlayer and the next startPlayer. noisyOn records whether the
     * receiver is registered, so it is never registered or unregistered twice.
     */
    private MediaPlayer mp; private MediaSession session; private AudioManager am;
    private AudioFocusRequest focus; private WifiManager.WifiLock wifi; private BroadcastReceiver noisy;
    private boolean noisyOn;

    // источник/ядро — на рабочем потоке
    private int mediaId; private String key=""; private String title="";
    /**
     * state takes the values idle, loading, playing, paused, ended and error; dur 0 means the
     * length is unknown.
     */
    private String state="idle"; private String err=""; private long dur; private float speed=1f;
    /**
     * gen is incremented by each load; background results compare the value they captured and are
     * dropped if it has changed.
     */
    private long sleepAt; private int gen;
    /**
     * prepared is true only from onPrepared until releasePlayer. fellBack allows the offline
     * fallback once per A_PLAY. resumeOnGain marks a pause caused by transient focus loss.
     */
    private boolean prepared, localSrc, fellBack, resumeOnGain;
    /**
     * Counts ticks so the position is saved on every tenth one, about every 10 s of play.
     */
    private int tickN;
    /**
     * Kept as one instance so removeCallbacks(tick) can cancel a pending tick before a new one is
     * posted.
     */
    private final Runnable tick = this::onTick;

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        // ph must exist before the session callbacks or onStartCommand post to it.
        ht = new HandlerThread("homyak-player"); ht.start(); ph = new Handler(ht.getLooper());
        am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Wi-Fi-lock ровно на время игры: без него экран погасит Wi-Fi и поток встанет. Только воспроизведение.
        wifi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "homyak-player");
        // Not reference-counted, so the repeated acquire calls in resume need no matching
        // releases; the single release in quiet frees it.
        wifi.setReferenceCounted(false);
        // Low importance keeps the player notification silent.
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Плеер", NotificationManager.IMPORTANCE_LOW));

        session = new MediaSession(this, "homyak");
        // Each callback posts to ph so it runs in order with intents and listener events.
        // Fast-forward and rewind use the same 15 s step as the notification buttons.
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { ph.post(() -> resume()); }
            @Override public void onPause() { ph.post(() -> pause()); }
            @Override public void onSeekTo(long pos) { ph.post(() -> seek(pos)); }
            @Override public void onFastForward() { ph.post(() -> skip(15000)); }
            @Override public void onRewind() { ph.post(() -> skip(-15000)); }
            @Override public void onStop() { ph.post(() -> stopAll()); }
        });
        // Same request code and intent as the notification's content intent, so both open the
        // player screen.
        session.setSessionActivity(PendingIntent.getActivity(this, 5,
            new Intent(this, MainActivity.class).setAction(OPEN_PLAYER),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        session.setActive(true);

        // resume registers this receiver with ph as its scheduler, so this pause also runs on the
        // player thread.
        noisy = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { pause(); }
        };
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground promptly. Doing
        // it here, before posting, makes the notification exist even when handle returns early.
        if (intent != null && A_PLAY.equals(intent.getAction()))
            goForeground(); // обязательно здесь, ДО любого раннего return
        // A null intent is posted too; handle treats it as an empty action and does nothing.
        ph.post(() -> handle(intent));
        return START_NOT_STICKY;
    }

    private void handle(Intent intent) {
        String a = intent == null ? "" : intent.getAction();
        if (A_PLAY.equals(a)) {
            int id = intent.getIntExtra("id", 0);
            // Repeating the current id with a live, non-error player only resumes it. This check
            // comes before the id check, so a reload happens only for a different id or after an
            // error.
            if (id == mediaId && mp != null && !"error".equals(state)) { resume(); return; }
            if (id <= 0) return;
            // Saves the outgoing item's position under the old key before key is overwritten.
            savePos(); releasePlayer();
            mediaId = id; fellBack = false;
            // A missing key becomes "", which turns off position saving for this item.
            key = intent.getStringExtra("key") == null ? "" : intent.getStringExtra("key");
            title = intent.getStringExtra("title") == null ? "" : intent.getStringExtra("title");
            load();
        } else if (A_TOGGLE.equals(a)) {
            // loading counts as playing, so a toggle during buffering pauses.
            if ("playing".equals(state) || "loading".equals(state)) pause(); else resume();
        } else if (A_SEEK.equals(a)) {
            seek(intent.getLongExtra("ms", 0));
        } else if (A_SKIP.equals(a)) {
            skip(intent.getLongExtra("d", 0));
        } else if (A_SPEED.equals(a)) {
            setSpd(intent.getFloatExtra("s", 1f));
        } else if (A_SLEEP.equals(a)) {
            int m = intent.getIntExtra("m", 0);
            // Converts minutes to a wall-clock deadline, for example m=15 gives now + 900000. Zero
            // or a negative value clears it. The deadline is checked only by onTick.
            sleepAt = m > 0 ? System.currentTimeMillis() + m * 60000L : 0;
            push();
        } else if (A_STOP.equals(a)) {
            stopAll();
        }
    }

    private void goForeground() {
        Notification n = notif();
        try {
            // On API 29 and above, declares the media-playback foreground type.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NOTIF_ID, n);
        } catch (Exception ignored) {}
    }

    // ── источник ───────────────────────────────────────────────────────────────
    private void load() {
        // Pushes before the asynchronous work so observers see loading at once.
        prepared = false; state = "loading"; err = ""; push();
        // Captures the new generation; any earlier preflight still in flight will find gen changed
        // and discard its result.
        final int g = ++gen;
        File f = OfflineStore.readyAudio(this, mediaId);
        localSrc = f != null;
        // A local file skips the network probe and the cookie.
        if (f != null) { App.event("offline_play"); startPlayer(f.getAbsolutePath(), null); return; }
        final String url = "https://app-server.example/lk/media/" + mediaId + "/file";
        // The WebView cookie for the URL is sent with both the probe and the player request.
        final String cookie = CookieManager.getInstance().getCookie(url);
        // Network I/O runs off ph so the player thread keeps handling commands; only the result is
        // posted back.
        new Thread(() -> {
            String bad = preflight(url, cookie);
            ph.post(() -> {
                if (g != gen) return; // stale-guard: пришёл от давно сменённого контекста
                if (bad != null) fail(bad); else startPlayer(url, cookie);
            });
        }).start();
    }

    // Дешёвый Range-запрос для предпроверки: отличает протухший доступ («expired») от «нет сети».
    private String preflight(String url, String cookie) {
        try {
            // Returns null when access works, "expired" for 401, 403 or 404, and "net" for any
            // other code or exception. It reads no service fields, so it can run on any thread.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000); c.setReadTimeout(15000);
            c.setRequestProperty("Range", "bytes=0-0");
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            c.setRequestProperty("User-Agent", "HomyakApp/" + Version.NAME);
            int code = c.getResponseCode(); c.disconnect();
            // A 206 answers the one-byte range; a 200 means the server ignored Range; both count
            // as reachable.
            if (code == 200 || code == 206) return null;
            if (code == 401 || code == 403 || code == 404) return "expired";
            return "net";
        } catch (Exception e) { return "net"; }
    }

    private void startPlayer(String src, String cookie) {
        try {
            // MediaPlayer posts its callbacks to the Looper of the thread that creates it, here
            // ph, so the listeners below run on the player thread.
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // Holds a partial wake lock while playing so the CPU stays awake with the screen off.
            mp.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            // An absolute path comes from the local file; anything else is the URL, which is
            // played with the cookie and User-Agent headers.
            if (src.startsWith("/")) {
                mp.setDataSource(src);
            } else {
                Map<String, String> h = new HashMap<>();
                if (cookie != null) h.put("Cookie", cookie);
                h.put("User-Agent", "HomyakApp/" + Version.NAME);
                mp.setDataSource(this, Uri.parse(src), h);
            }
            mp.setOnPreparedListener(m -> onPrepared());
            mp.setOnCompletionListener(m -> onDone());
            mp.setOnSeekCompleteListener(m -> push());
            mp.setOnErrorListener((m, what, extra) -> { onPlayerError(); return true; });
            mp.setOnInfoListener((m, what, extra) -> {
                // Buffering counts only while playing, and its end restarts the tick that onTick
                // dropped while loading.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && "playing".equals(state)) { state = "loading"; push(); }
                else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && prepared && "loading".equals(state)) {
                    state = "playing"; ph.removeCallbacks(tick); ph.postDelayed(tick, 1000); push(); }
                return true;
            });
            // Returns immediately; onPrepared or the error listener follows.
            mp.prepareAsync();
        } catch (Exception e) { fail("net"); }
    }

    private void onPrepared() {
        // The player may have been released while it was preparing.
        if (mp == null) return;
        // getDuration can report a negative value when the length is unknown, so it is clamped to
        // 0.
        prepared = true; dur = Math.max(0, mp.getDuration());
        long saved = savedPosMs(this, key); // последняя сохранённая позиция
        // Resumes only when the saved position is past 5 s and more than 5 s before the end,
        // stepping back 3 s. Example: saved 60000 with dur 600000 seeks to 57000; saved 598000
        // starts from 0.
        if (saved > 5000 && (dur == 0 || saved < dur - 5000))
            mp.seekTo((int) Math.max(0, saved - 3000));
        resume();
    }

    /** Последняя сохранённая позиция по ключу (мс), 0 — если её нет. */
    static int savedPosMs(Context ctx, String key) {
        if (key == null || key.isEmpty()) return 0;
        String v = ctx.getSharedPreferences("pos", MODE_PRIVATE).getString(key, null);
        if (v == null) return 0;
        try { return Integer.parseInt(v.split(",")[0]); } catch (Exception e) { return 0; }
    }

    // ── управление ─────────────────────────────────────────────────────────────
    private void resume() {
        // Without a prepared player, a resume in error state restarts the whole load for the same
        // mediaId; otherwise it does nothing.
        if (mp == null || !prepared) { if ("error".equals(state) && mediaId > 0) { goForeground(); load(); } return; }
        if ("playing".equals(state)) return;
        // If focus is denied, nothing starts and the state is unchanged.
        if (!requestFocus()) return;
        goForeground(); // СРАЗУ, ДО try и start()
        // After the end, resume restarts from 0.
        try { if ("ended".equals(state)) mp.seekTo(0); mp.start();
              // Speed is set only after start, as setSpd does while playing, because setting a
              // nonzero speed on a paused MediaPlayer starts it.
              if (speed != 1f) mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(speed)); }
        catch (Exception e) { onPlayerError(); return; } // IllegalStateException тоже закрывается
        // The Wi-Fi lock and the noisy receiver are held only while playing; quiet releases both.
        state = "playing"; err = ""; wifi.acquire();
        if (!noisyOn) { registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), null, ph); noisyOn = true; }
        // Cancels any pending tick first, so only one tick chain runs.
        ph.removeCallbacks(tick); ph.postDelayed(tick, 1000); push();
    }

    private void pause() {
        // A prepared player in "loading" is buffering, and pauses like a playing one.
        if (mp == null || !prepared || !("playing".equals(state) || "loading".equals(state))) return;
        try { mp.pause(); } catch (Exception ignored) {}
        // Clears resumeOnGain so a focus gain does not undo this pause; the focus handler sets it
        // again after calling pause.
        state = "paused"; resumeOnGain = false; quiet(); savePos(); push();
    }

    /**
     * Frees the resources tied to active playback but keeps the player and audio focus; pause,
     * onDone and releasePlayer share it.
     */
    private void quiet() {
        wifi.release();
        if (noisyOn) { try { unregisterReceiver(noisy); } catch (Exception ignored) {} noisyOn = false; }
        ph.removeCallbacks(tick);
    }

    private void seek(long ms) {
        if (mp == null || !prepared) return;
        // Clamps to [0, dur] when dur is known: -500 becomes 0, and 700000 with dur 600000 becomes
        // 600000.
        long t = Math.max(0, dur > 0 ? Math.min(ms, dur) : ms);
        try { mp.seekTo((int) t); } catch (Exception ignored) {}
        // After seeking from the end the state becomes paused, so the next resume does not rewind
        // to 0.
        if ("ended".equals(state)) state = "paused";
        // Pushes now and again from the seek-complete listener once the player lands.
        savePos(); push();
    }

    private void skip(long d) {
        if (mp == null || !prepared) return;
        // Example: d=-90000 at position 20000 clamps to -60000, and seek then floors -40000 to 0.
        d = Math.max(-SKIP_MAX, Math.min(SKIP_MAX, d));
        // живое время плеера, а не Snap
        try { seek(mp.getCurrentPosition() + d); } catch (Exception ignored) {}
    }

    private void setSpd(float s) {
        // Only the four listed speeds are accepted; any other value is ignored without a push. A
        // stored speed is applied on the next resume.
        if (s != 1f && s != 1.25f && s != 1.5f && s != 2f) return;
        speed = s;
        if (mp != null && prepared && "playing".equals(state))
            try { mp.setPlaybackParams(mp.getPlaybackParams().setSpeed(s)); } catch (Exception ignored) {}
        push();
    }

    // ── таймер (плеерный тик) и сон ───────────────────────────────────────────
    private void onTick() {
        // When the sleep deadline passes, pause stops playback and this tick returns without
        // reposting, ending the chain.
        if (sleepAt > 0 && System.currentTimeMillis() >= sleepAt) { sleepAt = 0; pause(); return; }
        // While not playing, the chain stops; resume or BUFFERING_END starts it again.
        if (!"playing".equals(state)) return;
        if (++tickN % 10 == 0) savePos();
        push();
        ph.postDelayed(tick, 1000);
    }

    // ── конец / ошибки / закрытие ─────────────────────────────────────────────
    private void onDone() {
        // Drops the saved position so a finished item starts from the beginning next time. The
        // player is kept, so a later resume can replay from 0.
        state = "ended"; quiet(); dropPos(); push(); stopForeground(STOP_FOREGROUND_REMOVE);
    }

    private void onPlayerError() {
        // Сетевой источник сбоит, а готовый локальный файл есть → одноразовый переход на него
        if (!localSrc && !fellBack && OfflineStore.readyAudio(this, mediaId) != null) {
            // The position comes from snap because mp is gone after releasePlayer; the saved value
            // lets onPrepared continue near the point of failure.
            fellBack = true; savePosAt(snap.pos()); releasePlayer();
            App.event("offline_fallback"); load(); return;
        }
        // Otherwise the failure is classified by a fresh probe; a probe that succeeds still ends
        // as "net". The captured gen lets a newer load discard the result.
        final int g = gen;
        final String url = "https://app-server.example/lk/media/" + mediaId + "/file";
        final String cookie = CookieManager.getInstance().getCookie(url);
        new Thread(() -> {
            String bad = preflight(url, cookie);
            ph.post(() -> { if (g != gen) return; fail(bad != null ? bad : "net"); });
        }).start();
    }

    /**
     * Saves before releasing, because savePos needs a prepared player. The error state lets a
     * later resume retry through load.
     */
    private void fail(String e) { savePos(); releasePlayer(); state = "error"; err = e; push(); stopForeground(STOP_FOREGROUND_REMOVE); }

    private void stopAll() {
        savePos(); releasePlayer();
        state = "idle"; err = ""; mediaId = 0; key = ""; title = ""; sleepAt = 0;
        // stopSelf ends the service, and onDestroy then does the final cleanup.
        push(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
    }

    private void releasePlayer() {
        quiet();
        abandonFocus();
        // prepared is cleared before release, so savePos and the other guards ignore the player
        // from here on.
        prepared = false;
        if (mp != null) { try { mp.release(); } catch (Exception ignored) {} mp = null; }
    }

    // ── аудиофокус ─────────────────────────────────────────────────────────────
    private boolean requestFocus() {
        // Built once and reused, so abandonAudioFocusRequest gets the same request object that was
        // granted.
        if (focus == null) {
            focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(change -> ph.post(() -> {
                    // Ducking is treated as a transient loss, matching setWillPauseWhenDucked. The
                    // playing flag is read before pause, because pause clears resumeOnGain.
                    if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        boolean was = "playing".equals(state) || "loading".equals(state); pause(); resumeOnGain = was;
                    } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                        // Permanent loss pauses and leaves resumeOnGain false, so playback does
                        // not restart on its own.
                        pause();
                    } else if (change == AudioManager.AUDIOFOCUS_GAIN && resumeOnGain) {
                        resumeOnGain = false; resume(); // только если играли до потери фокуса
                    }
                }))
                .build();
        }
        // A delayed or failed request returns false.
        return am.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (focus != null) { try { am.abandonAudioFocusRequest(focus); } catch (Exception ignored) {} }
        // Cleared here too, so a gain that arrives after release cannot restart playback.
        resumeOnGain = false;
    }

    // ── позиция: «pos,dur,ts» по ключу ─────────────────────────────────────────
    private void savePos() {
        // Reading the current position needs a prepared player and a non-empty key.
        if (key.isEmpty() || mp == null || !prepared) return;
        int cur; try { cur = mp.getCurrentPosition(); } catch (Exception e) { return; }
        savePosAt(cur);
    }

    // cur приходит явно: при fallback позиция берётся из Snap ДО releasePlayer.
    private void savePosAt(long cur) {
        if (key.isEmpty()) return;
        SharedPreferences p = getSharedPreferences("pos", MODE_PRIVATE);
        Map<String, ?> all = p.getAll();
        SharedPreferences.Editor e = p.edit();
        // When there are more than 50 entries and the key is new, the entry with the smallest
        // timestamp (third field) is removed; entries that do not parse are skipped. One removal
        // per save keeps the store at about 51 entries.
        if (all.size() > 50 && !all.containsKey(key)) { // self-prune: выкидываем самую старую запись
            String old = null; long min = Long.MAX_VALUE;
            for (Map.Entry<String, ?> en : all.entrySet()) {
                try { long ts = Long.parseLong(String.valueOf(en.getValue()).split(",")[2]);
                      if (ts < min) { min = ts; old = en.getKey(); } } catch (Exception ignored) {}
            }
            if (old != null) e.remove(old);
        }
        // Writes "cur,dur,ts", for example "57000,600000,<now>"; apply writes to disk
        // asynchronously.
        e.putString(key, cur + "," + dur + "," + System.currentTimeMillis()).apply();
    }

    private void dropPos() { if (!key.isEmpty()) getSharedPreferences("pos", MODE_PRIVATE).edit().remove(key).apply(); }

    // ── единый push: state → Snap → session → уведомление ──
    private void push() {
        // Position 0 is used while there is no prepared player.
        long cur; try { cur = (mp == null || !prepared) ? 0 : mp.getCurrentPosition(); } catch (Exception e) { cur = 0; }
        // baseTime is stamped together with cur, so Snap.pos can extrapolate from this moment.
        snap = new Snap(mediaId, key, title, state, err, cur, SystemClock.elapsedRealtime(), dur, speed, sleepAt);

        // idle maps to STATE_NONE.
        int pst = "playing".equals(state) ? PlaybackState.STATE_PLAYING : "paused".equals(state) ? PlaybackState.STATE_PAUSED
            : "loading".equals(state) ? PlaybackState.STATE_BUFFERING : "ended".equals(state) ? PlaybackState.STATE_STOPPED
            : "error".equals(state) ? PlaybackState.STATE_ERROR : PlaybackState.STATE_NONE;
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_STOP)
            .setState(pst, cur, "playing".equals(state) ? speed : 0f).build());
        session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, "Хомяк")
            .putLong(MediaMetadata.METADATA_KEY_DURATION, dur).build());
        // No notification while idle, so stopAll's push does not repost the notification it is
        // about to remove.
        if (!"idle".equals(state)) getSystemService(NotificationManager.class).notify(NOTIF_ID, notif());
    }

    // ── уведомление (кнопки — через PendingIntent.getService) ──
    private PendingIntent svc(int req, String act, String extra, long val) {
        // The four buttons use distinct request codes 1 to 4 so FLAG_UPDATE_CURRENT does not merge
        // their PendingIntents. The extra is stored as a long, which handle reads with
        // getLongExtra.
        Intent i = new Intent(act).setClass(this, PlayerService.class);
        if (extra != null) i.putExtra(extra, val);
        return PendingIntent.getService(this, req, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notif() {
        // loading counts as playing, so the button offers pause during buffering.
        boolean playing = "playing".equals(state) || "loading".equals(state);
        return new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_play)
            .setContentTitle(title.isEmpty() ? "Хомяк" : title)
            .setContentText("loading".equals(state) ? "Загрузка…" : "Хомяк")
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 5,
                new Intent(this, MainActivity.class).setAction(OPEN_PLAYER),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_rew, "Назад 15", svc(1, A_SKIP, "d", -15000)).build())
            .addAction(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                playing ? "Пауза" : "Играть", svc(2, A_TOGGLE, null, 0)).build())
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_ff, "Вперёд 15", svc(3, A_SKIP, "d", 15000)).build())
            .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Закрыть", svc(4, A_STOP, null, 0)).build())
            .build();
    }

    // ── жизненный цикл ─────────────────────────────────────────────────────────
    @Override public void onTaskRemoved(Intent root) {
        // смахивание задачи без воспроизведения закрывает плеер; во время игры продолжаем
        ph.post(() -> { savePos(); if (!"playing".equals(state)) stopAll(); });
    }

    @Override public void onDestroy() {
        running = false;
        // The session is captured in a final local for the posted cleanup.
        final MediaSession s = session;
        ph.post(() -> {
            savePos(); releasePlayer();
            snap = Snap.IDLE;
            if (s != null) { s.setActive(false); s.release(); }
        });
        // quitSafely lets messages already queued, including the cleanup posted above, run before
        // the looper stops.
        ht.quitSafely();
        super.onDestroy();
    }

    /**
     * The service cannot be bound and is controlled only through start intents.
     */
    @Override public IBinder onBind(Intent i) { return null; }
}
