package ru.fenlazo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/// Анонимная телеметрия: дневные счётчики фич, JS-ошибки и подтверждения push
/// (см. /lk/app/ping, /lk/app/crash и /lk/app/push-ack).
///
///  - Сервер получает только день, версию приложения, версию Android и
///    счётчики фич за день.
///  - Локально счётчики не обнуляются целиком: при успешной отправке из них
///    вычитается отправленный снимок (реализовано в Telemetry.maybePing).
///  - JS-ошибки: тип + усечённый стек + путь URL (без query, числа заменены на {id}).
final class Telemetry {
  private Telemetry() {}

  private static final String BASE = "https://app-server.example/lk/app/";
  private static final String UA = "HomyakApp/" + Version.NAME;
  private static Context app;

  // Идентификаторы фич.
  private static final String[] FEATURES = {
      "listen", "download", "transcribe", "share", "share_in",
      "rec_start", "rec_silence", "rec_upload", "offline_save", "offline_play",
      "webview_gone", "load_timeout"
  };

  private static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences("tele", Context.MODE_PRIVATE);
  }

  /**
   * Keeps the application context, so a passed Activity is never held in the static field.
   */
  static void init(Context context) {
    app = context.getApplicationContext();
  }

  /// Счётчик фичи +1. Потокобезопасно.
  static synchronized void count(String feature) {
    // Events counted before the first init call are dropped, not queued.
    if (app == null) return;
    SharedPreferences p = prefs(app);
    p.edit().putInt("f_" + feature, p.getInt("f_" + feature, 0) + 1).apply();
  }

  private static String today() {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
  }

  private static String pinging = "";

  /// Раз в день шлёт счётчики фич. Сброс счётчиков — только при ответе 200.
  static void maybePing(Context context) {
    init(context);
    final String day = today();
    final SharedPreferences p = prefs(app);
    // After a successful ping, later calls on the same day return here. After a failed ping
    // last_day keeps its old value, so the next call retries.
    if (day.equals(p.getString("last_day", ""))) return;
    JSONObject f = new JSONObject();
    // Снимок на момент запроса: только он вычитается при успехе, иначе события,
    // пришедшие во время отправки, потерялись бы.
    final int[] snapshot = new int[FEATURES.length];
    try {
      synchronized (Telemetry.class) {
        // A ping for this day still waiting for its answer is not sent again, so one snapshot is
        // subtracted once.
        if (day.equals(pinging)) return;
        pinging = day;
        for (int i = 0; i < FEATURES.length; i++) {
          int c = p.getInt("f_" + FEATURES[i], 0);
          snapshot[i] = c;
          if (c > 0) f.put(FEATURES[i], c);
        }
      }
      final JSONObject body = new JSONObject();
      body.put("day", day);
      body.put("v", Version.CODE);
      body.put("a", Build.VERSION.SDK_INT);
      body.put("f", f);
      // The callback runs on the worker thread started by post. The lock makes the subtraction
      // atomic with count.
      post("ping", body.toString(), ok -> {
        synchronized (Telemetry.class) {
          pinging = "";
          if (!ok) return;
          SharedPreferences.Editor ed = p.edit().putString("last_day", day);
          for (int i = 0; i < FEATURES.length; i++) {
            int now = p.getInt("f_" + FEATURES[i], 0);
            // Only the snapshot is subtracted, so events counted during the request survive:
            // snapshot 3, now 5, stored 2. max(0, ...) keeps a counter from going negative.
            ed.putInt("f_" + FEATURES[i], Math.max(0, now - snapshot[i]));
          }
          ed.apply();
        }
      });
    } catch (Exception ignored) {}
  }

  private static final Set<String> jsSeen = new HashSet<>();
  private static int jsSent = 0;

  static void jsError(Context context, String type, String stack, String path) {
    init(context);
    final String t = type != null ? type : "";
    synchronized (Telemetry.class) {
      // The type is marked seen before sending, so a failed send still uses up that type and one
      // of the five slots. A null type counts as the empty type.
      if (jsSent >= 5 || !jsSeen.add(t)) return; // ≤5 за процесс, без повторов одного типа
      jsSent++;
    }
    try {
      // Example: "/lk/track/42?from=push" becomes "/lk/track/{id}".
      String cleanPath = path != null
          ? path.replaceAll("\\?.*$", "").replaceAll("/\\d+", "/{id}")
          : "";
      // The type is cut to 300 characters and the stack to 3000.
      String stackTrace = "JS: " + t.substring(0, Math.min(300, t.length())) + "\n"
          + (stack != null ? stack.substring(0, Math.min(3000, stack.length())) : "");
      JSONObject entry = new JSONObject();
      entry.put("KIND", "js");
      entry.put("STACK_TRACE", stackTrace);
      entry.put("PATH", cleanPath);
      entry.put("APP_VERSION_NAME", Version.NAME);
      entry.put("ANDROID_VERSION", Build.VERSION.RELEASE);
      entry.put("PHONE_MODEL", Build.MODEL);
      entry.put("BRAND", Build.BRAND);
      post("crash", entry.toString(), ok -> {});
    } catch (Exception ignored) {}
  }

  /// Подтверждение события push-уведомления (nonce не короче 16 символов).
  static void pushAck(Context context, String nonce, String ev) {
    // A null or short nonce is dropped without any request.
    if (nonce == null || nonce.length() < 16) return;
    try {
      JSONObject b = new JSONObject();
      b.put("n", nonce);
      b.put("ev", ev);
      post("push-ack", b.toString(), ok -> {});
    } catch (Exception ignored) {}
  }

  private interface Done { void run(boolean ok); }

  /**
   * Starts a new thread on each call. done is always called exactly once, with false on any
   * exception or a non-200 code.
   */
  private static void post(String endpoint, String json, Done done) {
    new Thread(() -> {
      boolean ok = false;
      try {
        HttpsURLConnection c = (HttpsURLConnection) new URL(BASE + endpoint).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("X-Homyak-App", "1");
        c.setRequestProperty("User-Agent", UA);
        try (OutputStream os = c.getOutputStream()) {
          os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        ok = c.getResponseCode() == 200;
        c.disconnect();
      } catch (Exception ignored) {}
      done.run(ok);
    }).start();
  }
}
