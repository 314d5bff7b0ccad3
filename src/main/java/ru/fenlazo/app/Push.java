/*
 * Registers the Firebase messaging token with the cabinet server and reports token errors there,
 * both through one POST helper. maybeRegister fetches the token, saveToken stores it in the "push"
 * preferences, and maybeSend posts it only when an lk_session cookie exists. On HTTP 200 it
 * records sent_token, sent_sess and sent_at so that repeats are skipped for a week unless the
 * token or session changes. Error codes are deduplicated the same way for 24 hours. Network work
 * runs on a new thread, and completion callbacks return to the main looper.
 */
package ru.fenlazo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Регистрация fcm-токена на сервере и диагностика.
 * Токен шлём только при живой сессии (ищем cookie lk_session).
 * Повторно шлём при смене токена или сессии, иначе — не чаще раза в неделю.
 */
final class Push {

    private static final String REGISTER_URL = "https://cabinet.example/lk/push/register";
    private static final String GMS = "com.google.android.gms";
    /**
     * 7 × 24 × 3600 × 1000 = 604,800,000 ms, the resend interval that maybeSend checks against
     * sent_at.
     */
    private static final long WEEK_MS = 7L * 24 * 3600 * 1000;

    /**
     * post's worker thread hands its Done callbacks to this main-looper handler, so the preference
     * writes in them run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private interface Done { void run(boolean ok); }

    private Push() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    /** Случайный ключ устройства, уходит в интент открытия из пуша. */
    static String openKey(Context c) {
        SharedPreferences p = prefs(c);
        String key = p.getString("open_key", null);
        if (key == null) {
            // 18 random bytes encode to exactly 24 Base64 characters with no padding. URL_SAFE
            // avoids '+' and '/', and NO_WRAP keeps the key on one line. The key is stored once
            // and reused until the preferences are cleared.
            byte[] b = new byte[18];
            new SecureRandom().nextBytes(b);
            key = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE);
            p.edit().putString("open_key", key).apply();
        }
        return key;
    }

    static String gmsVersion(Context c) {
        try {
            // Returns null when the package lookup throws, for example when the package is not
            // installed; body() then leaves out the "gms" field.
            return c.getPackageManager().getPackageInfo(GMS, 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * На Android 13+ спрашиваем разрешение на уведомления — но только если
     * пользователь залогинен, и только один раз на установку.
     */
    static void maybeAsk(Activity a) {
        SharedPreferences p = prefs(a);
        String cookies = CookieManager.getInstance().getCookie(MainActivity.CABINET);
        // Nothing happens unless App.asked(a) returns true and the cabinet cookie string contains
        // "lk_session=".
        if (!App.asked(a) || cookies == null || !cookies.contains("lk_session=")) return;
        if (Build.VERSION.SDK_INT >= 33 && !p.getBoolean("asked", false)
                && a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The flag is written before the dialog is shown, so a dialog that is dismissed or
            // fails to show is never offered again on this install.
            p.edit().putBoolean("asked", true).apply();
            try {
                new AlertDialog.Builder(a)
                        .setTitle("Уведомления")
                        .setMessage("Хомяк сообщит, когда расшифровка, разбор или звук будут готовы. Разрешить уведомления?")
                        .setPositiveButton("Разрешить", (d, w) -> {
                            // The permission result arrives in the activity's
                            // onRequestPermissionsResult with request code 2.
                            try { a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2); }
                            catch (Exception ignored) {}
                        })
                        .setNegativeButton("Не сейчас", null)
                        .show();
            } catch (Exception ignored) {}
        }
    }

    static void maybeRegister(Activity a) {
        Context app = a.getApplicationContext();
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (!task.isSuccessful() || task.getResult() == null) {
                    Exception ex = task.getException();
                    // Reports "TOKEN <ExceptionClass> <message>", or "TOKEN unknown" when the task
                    // carries no exception.
                    report(app, "TOKEN " + (ex == null ? "unknown" : ex.getClass().getSimpleName() + " " + ex.getMessage()));
                    return;
                }
                saveToken(app, task.getResult());
            });
        } catch (Exception e) {
            // A synchronous throw from getToken is reported with the exception class name only.
            report(app, "TOKEN " + e.getClass().getSimpleName());
        }
    }

    /** Пришёл новый токен. */
    static void saveToken(Context c, String token) {
        prefs(c).edit().putString("token", token).apply();
        maybeSend(c);
    }

    /** Шлём токен, только если есть живая сессия. */
    static void maybeSend(Context c) {
        SharedPreferences p = prefs(c);
        String token = p.getString("token", "");
        if (token.isEmpty()) return;
        String sess = sessionTag();
        // The send is skipped only when all three conditions match. Example: the same token and
        // session sent 3 days ago returns here, while the same pair sent 8 days ago is sent again.
        if (token.equals(p.getString("sent_token", ""))
                && sess.equals(p.getString("sent_sess", ""))
                && System.currentTimeMillis() - p.getLong("sent_at", 0) < WEEK_MS) {
            return; // этот токен уже отправлен
        }
        // The duplicate check runs first, so a logged-out user with an already-sent token also
        // returns early. An empty tag means there is no lk_session cookie.
        if (sess.isEmpty()) return; // не залогинен — не регистрируем
        post(c, body(c, "token", token), ok -> {
            // The marks are written only on success, so a failed post leaves them unchanged and
            // the next maybeSend retries.
            if (ok) p.edit().putString("sent_token", token).putString("sent_sess", sess)
                    .putLong("sent_at", System.currentTimeMillis()).apply();
        });
    }

    /** Отпечаток текущей сессии: сменился аккаунт — отпечаток тоже. */
    private static String sessionTag() {
        String cookies = CookieManager.getInstance().getCookie(MainActivity.CABINET);
        if (cookies == null) return "";
        for (String part : cookies.split(";")) {
            String s = part.trim();
            // Hashes the whole "lk_session=value" pair, so the cookie value itself is never
            // stored. Negative hashes print as 8 hex digits; for example, -1 becomes "ffffffff".
            if (s.startsWith("lk_session=")) return Integer.toHexString(s.hashCode());
        }
        return "";
    }

    static void report(Context c, String code) { sendError(c, code); }

    private static void sendError(Context c, String code) {
        SharedPreferences p = prefs(c);
        // The same code within 24 hours is dropped. A different code is sent at once and replaces
        // err_sent and err_at.
        if (code.equals(p.getString("err_sent", ""))
                && System.currentTimeMillis() - p.getLong("err_at", 0) < 24L * 3600 * 1000) return;
        post(c, body(c, "error", code), ok -> {
            if (ok) p.edit().putString("err_sent", code).putLong("err_at", System.currentTimeMillis()).apply();
        });
    }

    /**
     * Produces JSON such as {"token": ..., "app_code": ..., "gms": ...}. If building it throws,
     * the body falls back to "{}".
     */
    private static String body(Context c, String key, String value) {
        try {
            JSONObject o = new JSONObject();
            o.put(key, value);
            o.put("app_code", Version.CODE);
            String gms = gmsVersion(c);
            if (gms != null) o.put("gms", gms);
            return o.toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /**
     * Отправляем только с живой сессией; без неё колбэк не вызывается,
     * и «отправлено» не помечается.
     */
    private static void post(Context c, String json, Done onDone) {
        new Thread(() -> {
            boolean ok = false;
            try {
                String cookies = CookieManager.getInstance().getCookie(MainActivity.CABINET);
                // This return leaves the thread's lambda before the handler post, so onDone is
                // never called.
                if (cookies == null || !cookies.contains("lk_session=")) return;

                HttpsURLConnection conn = (HttpsURLConnection) new URL(REGISTER_URL).openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("X-Homyak-App", "1");
                // The WebView's cabinet cookies are forwarded, so the request carries the current
                // session.
                conn.setRequestProperty("Cookie", cookies);
                conn.setRequestProperty("User-Agent", "HomyakApp/" + Version.NAME);
                byte[] body = json.getBytes(StandardCharsets.UTF_8);
                try (OutputStream o = conn.getOutputStream()) { o.write(body); }
                // Only status 200 counts as success. Any other status, or any exception, leaves ok
                // false.
                ok = conn.getResponseCode() == 200;
                conn.disconnect();
            } catch (Exception ignored) {
            }
            boolean result = ok;
            // ok is copied into an effectively final local so the lambda can capture it.
            mainHandler.post(() -> onDone.run(result));
        }).start();
    }
}
