/*
 * Exposes native functions to JavaScript in a WebView: playback through PlayerService, the offline
 * store, voice recording through RecordService, update checks, sharing, settings and haptics.
 * Every entry point first passes the caller's token to ok(), and a rejected call does nothing or
 * returns a neutral default such as "", 0, false, "[]", "{}" or an idle JSON state. Calls that
 * start activities or services are posted to a main-looper Handler, and their exceptions are
 * swallowed, so a failure on the JavaScript side is silent. Player commands other than play go
 * through send(), which drops them when PlayerService.running is false.
 */
package ru.fenlazo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Мост WebView → нативные функции: плеер (PlayerService), офлайн-кэш,
 *  запись (RecordService), обновления. Каждый метод сначала сверяет токен. */
final class PlayerBridge {
    /**
     * Used both for static helper calls and for starting activities and services, which is why
     * those intents carry FLAG_ACTIVITY_NEW_TASK or an explicit service class.
     */
    private final Context ctx;
    private final byte[] tokenBytes;
    /**
     * Bound to the main looper, so posted lambdas run on the UI thread rather than on the thread
     * that invoked the bridge method.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The token must be non-null, because getBytes on null throws here. Its UTF-8 bytes are stored
     * once, so each check only encodes the incoming string.
     */
    PlayerBridge(Context c, String token) {
        ctx = c;
        tokenBytes = token.getBytes(StandardCharsets.UTF_8);
    }

    // Сравнение токена за постоянное время.
    private boolean ok(String t) {
        // MessageDigest.isEqual takes time independent of where the bytes first differ. A null
        // token or one of a different length yields false.
        return t != null && MessageDigest.isEqual(tokenBytes, t.getBytes(StandardCharsets.UTF_8));
    }

    // Версия API моста.
    @JavascriptInterface
    public int version(String t) { return ok(t) ? 14 : 0; }

    // Доступна ли сеть (флаг MainActivity.online).
    @JavascriptInterface
    public boolean online(String t) { return ok(t) ? MainActivity.online : false; }

    // Инсеты строкой "top,bottom".
    @JavascriptInterface
    public String insets(String t) {
        if (!ok(t)) return "";
        // Joins the two static inset values with a comma, so top 24 and bottom 48 give "24,48".
        return MainActivity.insTop + "," + MainActivity.insBottom;
    }

    /** Поделиться текстом (системный chooser); текст длиннее 20000
     *  символов обрезается. */
    @JavascriptInterface
    public void shareText(String t, String text) {
        if (!ok(t) || text == null || text.isEmpty()) return;
        if (text.length() > 20000) text = text.substring(0, 20000);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that may not
        // be an Activity.
        Intent chooser = Intent.createChooser(share, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        handler.post(() -> { try { ctx.startActivity(chooser); } catch (Exception ignored) {} });
    }

    // Поделиться изображением по пути (через ImageShare).
    @JavascriptInterface
    public void shareImage(String t, String path) { if (ok(t)) ImageShare.share(ctx, path); }

    // Сохранить трек в офлайн-хранилище; id <= 0 → "err".
    @JavascriptInterface
    public String offlineSave(String t, int id, int recordId, String title) {
        if (!ok(t)) return "";
        // Ids of zero or below never reach OfflineStore. For example, id 0 returns "err"
        // immediately.
        return id > 0 ? OfflineStore.save(ctx, id, recordId, title) : "err";
    }

    @JavascriptInterface
    public String offlineState(String t, int id) {
        if (!ok(t)) return "";
        // Сначала кэшированное состояние, иначе — из хранилища.
        String cached = OfflineStore.cacheState(ctx, id);
        // A null from cacheState is the only case that falls through to the slower state lookup.
        return cached != null ? cached : OfflineStore.state(ctx, id);
    }

    /**
     * Rejection returns "[]" rather than "", so the caller can still parse the result as an empty
     * JSON array.
     */
    @JavascriptInterface
    public String offlineList(String t) { return ok(t) ? OfflineStore.list(ctx).toString() : "[]"; }

    /** Текст трека из офлайн-хранилища. */
    @JavascriptInterface
    public String offlineText(String t, int id) { return ok(t) ? OfflineStore.text(ctx, id) : ""; }

    @JavascriptInterface
    public void offlineRemove(String t, int id) { if (ok(t)) OfflineStore.remove(ctx, id); }

    // Удалить локальную запись целиком.
    @JavascriptInterface
    public void offlineRemoveRecord(String t, int id) { if (ok(t)) OfflineStore.removeRecord(ctx, id); }

    /** Очистить всё офлайн-хранилище. */
    @JavascriptInterface
    public void offlinePurge(String t) { if (ok(t)) OfflineStore.purge(ctx); }

    // «Авто-офлайн» для трека; id <= 0 → "err".
    @JavascriptInterface
    public String offlineAuto(String t, int id, int recordId, String title) {
        if (!ok(t)) return "";
        return id > 0 ? OfflineStore.auto(ctx, id, recordId, title) : "err";
    }

    /** Состояние тумблера «Авто-офлайн». */
    @JavascriptInterface
    public boolean offlineAutoOn(String t) { return ok(t) && OfflineStore.autoOn(ctx); }

    /** Переключить «Авто-офлайн». */
    @JavascriptInterface
    public void offlineSetAuto(String t, boolean on) { if (ok(t)) OfflineStore.setAuto(ctx, on); }

    // Сведения о найденном обновлении (JSON).
    @JavascriptInterface
    public String updateInfo(String t) { return ok(t) ? Updater.pendingJson() : "{}"; }

    // Установить скачанное обновление.
    @JavascriptInterface
    public void installUpdate(String t) { if (ok(t)) MainActivity.installUpdateNow(); }

    /** Состояние записи по rec-id (только цифры, до 20); для невалидного
     *  id — idle. */
    @JavascriptInterface
    public String recState(String t, String recId) {
        if (!ok(t)) return "{\"st\":\"idle\"}";
        // Without the UNICODE_CHARACTER_CLASS flag, \d in Java matches only ASCII 0-9. So "123"
        // passes, while "", "12a" and 21-digit strings get the idle state without touching
        // RecordService.
        return recId != null && recId.matches("\\d{1,20}") ? RecordService.stateJson(ctx, recId) : "{\"st\":\"idle\"}";
    }

    /** Ожидающие данные записи по rec-id; 0 для невалидного id. */
    @JavascriptInterface
    public int recPending(String t, String recId) {
        if (!ok(t)) return 0;
        return recId != null && recId.matches("\\d{1,20}") ? RecordService.pending(ctx, recId) : 0;
    }

    /** Родная запись для rec-id: "ok" / "busy" / "error". Без разрешения на
     *  микрофон его спрашивает MainActivity, отказ виден в recState (err "perm"). */
    @JavascriptInterface
    public String recStart(String t, String recId) {
        if (!ok(t) || recId == null || !recId.matches("\\d{1,20}")) return "error";
        // With permission granted, the result is whatever RecordService.start returns. Without it,
        // "ok" only means that the permission request was handed to MainActivity.
        if (MainActivity.micGranted(ctx))
            return RecordService.start(ctx, recId);
        MainActivity.askMic(recId);
        return "ok";
    }

    @JavascriptInterface
    public void recStop(String t) { if (ok(t)) RecordService.stop(ctx); }

    @JavascriptInterface
    public void recDiscard(String t) { if (ok(t)) RecordService.discard(ctx); }

    @JavascriptInterface
    public void recUpload(String t) { if (ok(t)) RecordService.upload(ctx); }

    /** Открыть системную страницу «О приложении». */
    @JavascriptInterface
    public void openSettings(String t) {
        if (!ok(t)) return;
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + ctx.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        handler.post(() -> { try { ctx.startActivity(i); } catch (Exception ignored) {} });
    }

    // Старт/стоп записи в RecordService; старт — как foreground-сервис.
    @JavascriptInterface
    public void recording(String t, boolean on) {
        if (!ok(t)) return;
        // Unlike recStart, this path targets the service by action: A_START or A_STOP on an
        // explicit component.
        Intent i = new Intent(on ? RecordService.A_START : RecordService.A_STOP)
            .setClass(ctx, RecordService.class);
        handler.post(() -> {
            // Only the start action uses startForegroundService. Stop is sent with plain
            // startService.
            try { if (on) ctx.startForegroundService(i); else ctx.startService(i); } catch (Exception ignored) {}
        });
    }

    /** Принудительная проверка обновления. */
    @JavascriptInterface
    public void checkUpdate(String t) { if (ok(t)) MainActivity.checkUpdateNow(); }

    /** Установленная версия приложения. */
    @JavascriptInterface
    public String appVersion(String t) { return ok(t) ? Version.NAME : ""; }

    /** Тактильный отклик из WebView.
     *  kind: "reject" — 60 мс, "confirm" — 30 мс, остальное — 15 мс.
     *  Провал = no-op. */
    @JavascriptInterface
    public void haptic(String t, String kind) {
        if (!ok(t)) return;
        // The literal-first equals makes a null kind safe and gives 15 ms. So "reject" gives 60,
        // "confirm" gives 30, and null or anything else gives 15.
        long ms = "reject".equals(kind) ? 60 : "confirm".equals(kind) ? 30 : 15;
        handler.post(() -> {
            try {
                // From API 31 (S) the vibrator comes from VibratorManager, and older versions use
                // VIBRATOR_SERVICE. A missing service would throw inside the try, and the catch
                // turns that into a no-op.
                Vibrator v = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? ((VibratorManager) ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()
                    : (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } catch (Exception ignored) {}
        });
    }

    /** Запуск воспроизведения в PlayerService; title обрезается до 200
     *  символов. */
    @JavascriptInterface
    public void play(String t, int id, String key, String title) {
        // Ids of zero or below return before the "listen" event is recorded, so only accepted
        // plays are counted.
        if (!ok(t) || id <= 0) return;
        App.event("listen");
        // A null title becomes "". For example, a 250-character title keeps its first 200
        // characters, and a 50-character one is unchanged.
        String ttl = title == null ? "" : title.substring(0, Math.min(200, title.length()));
        Intent i = new Intent(PlayerService.A_PLAY).setClass(ctx, PlayerService.class)
            .putExtra("id", id)
            .putExtra("key", key == null ? "" : key)
            .putExtra("title", ttl);
        // Unlike the other player commands, play uses startForegroundService and bypasses send(),
        // so it can start PlayerService when it is not running.
        handler.post(() -> { try { ctx.startForegroundService(i); } catch (Exception ignored) {} });
    }

    /**
     * The running flag is read at call time on the calling thread, before the post. A command
     * issued while the service is stopped is discarded, not queued.
     */
    private void send(Intent i) {
        // НЕ поднимаем фоновый сервис ради команды без плеера
        if (!PlayerService.running) return;
        handler.post(() -> { try { ctx.startService(i); } catch (Exception ignored) {} });
    }

    @JavascriptInterface
    public void toggle(String t) {
        if (!ok(t)) return;
        send(new Intent(PlayerService.A_TOGGLE).setClass(ctx, PlayerService.class));
    }

    /** Абсолютная перемотка, мс (отрицательное → 0). */
    @JavascriptInterface
    public void seekTo(String t, int ms) {
        if (!ok(t)) return;
        send(new Intent(PlayerService.A_SEEK).setClass(ctx, PlayerService.class)
            .putExtra("ms", (long) Math.max(0, ms)));
    }

    @JavascriptInterface
    public void skip(String t, int deltaSec) {
        if (!ok(t)) return;
        send(new Intent(PlayerService.A_SKIP).setClass(ctx, PlayerService.class)
            .putExtra("d", deltaSec * 1000L));
    }

    /** Скорость воспроизведения. */
    @JavascriptInterface
    public void setSpeed(String t, float s) {
        if (!ok(t)) return;
        send(new Intent(PlayerService.A_SPEED).setClass(ctx, PlayerService.class)
            .putExtra("s", s));
    }

    /** Таймер сна, минуты (отрицательное → 0). */
    @JavascriptInterface
    public void sleep(String t, int minutes) {
        if (!ok(t)) return;
        send(new Intent(PlayerService.A_SLEEP).setClass(ctx, PlayerService.class)
            .putExtra("m", Math.max(0, minutes)));
    }

    @JavascriptInterface
    public void stop(String t) {
        if (!ok(t)) return;
        send(new Intent(PlayerService.A_STOP).setClass(ctx, PlayerService.class));
    }

    /** JSON-снимок состояния плеера. */
    @JavascriptInterface
    public String state(String t) { return ok(t) ? PlayerService.snapJson() : ""; }

    /** Сохранённая позиция для key, мс. */
    @JavascriptInterface
    public int savedPos(String t, String key) { return ok(t) ? PlayerService.savedPosMs(ctx, key) : 0; }
}
