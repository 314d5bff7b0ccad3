/*
 * Checks the server for a newer build and installs it over the running app. Version checks and
 * downloads run on plain background threads, and every dialog, toast or call into MainActivity is
 * moved back with runOnUiThread. The static field pending links the two halves: check stores a
 * valid optional update there, and pendingJson and installPending read it later. A mandatory
 * update skips that field and opens the dialog at once. lastCheckAt is read and written only by
 * maybeCheck.
 */
package ru.fenlazo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/// Обновление прямым APK с домена, через PackageInstaller.
///
/// Поток:
///   1. фон GET version.json (без кэша, с параметром ?t=)
///   2. сверить version_code > текущего, ссылку и формат sha256
///   3. скачать APK в PackageInstaller-сессию – с подсчётом SHA-256 потоком
///   4. сверить sha256 и размер с version.json
///   5. commit сессии, результат приходит в InstallReceiver
public final class Updater {
  private Updater() {}

  /**
   * Serves both as the download base and as the only prefix that check accepts for the url field.
   */
  private static final String APK_PREFIX = "https://app-server.example/app/";
  private static final String VERSION_URL = APK_PREFIX + "version.json";
  private static final String BROWSER_APK = APK_PREFIX + "homyak.apk";

  private static final String STORE_APP = "rustore://apps.rustore.ru/app/ru.fenlazo.app";
  private static final String STORE_WEB = "https://www.rustore.ru/catalog/app/ru.fenlazo.app";

  private static final String UA = "HomyakApp/" + Version.NAME;

  /// Не чаще раза в 15 минут.
  private static final long CHECK_EVERY_MS = 15 * 60 * 1000;

  private static long lastCheckAt = 0; // только для троттлинга
  private static volatile JSONObject pending; // последний валидный version.json

  /// Проверка обновления, не чаще CHECK_EVERY_MS.
  public static void maybeCheck(final Activity activity) {
    // lastCheckAt starts at 0, so the first call always passes. It is updated before the check
    // runs, so a failed check still blocks the next one for 15 minutes.
    final long now = System.currentTimeMillis();
    if (now - lastCheckAt < CHECK_EVERY_MS) return;
    lastCheckAt = now;
    check(activity, false);
  }

  /// Проверка без троттлинга, с сообщением о результате.
  public static void checkOnColdStart(Activity activity) {
    // Does not touch lastCheckAt, and it toasts every outcome: up to date, update found, or no
    // connection.
    check(activity, true);
  }

  /// Открывает приложение RuStore, а если его нет – веб-каталог.
  private static void openStore(Activity context) {
    try {
      // Without an app for the custom scheme, startActivity throws ActivityNotFoundException and
      // the web catalog opens instead. A failure there is not caught.
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP)));
    } catch (ActivityNotFoundException ignored) {
      context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_WEB)));
    }
  }

  private static void check(final Activity activity, final boolean manual) {
    new Thread(() -> {
      try {
        // A missing required key throws JSONException and ends up in the catch below, so on a
        // manual check it is shown as the no-connection toast.
        JSONObject info = fetchJson(activity);
        int code = info.getInt("version_code");
        String name = info.getString("version_name");
        String url = info.getString("url");
        String sha = info.getString("sha256").toLowerCase(Locale.ROOT);
        // -1 means the size is unknown, and downloadAndCommit then skips the length check.
        long size = info.optLong("size", -1);
        // Сборки ниже min_supported обновляются принудительно.
        int minSupported = info.optInt("min_supported", 1);
        String notes = info.optString("notes", "");

        // Защита от «обновления» не с нашего домена и без корректного sha256.
        if (code <= Version.CODE
            || !url.startsWith(APK_PREFIX) || !sha.matches("[0-9a-f]{64}")) {
          // A response that is not newer, or points elsewhere, or has a malformed hash, gets the
          // same message as being up to date.
          if (manual) activity.runOnUiThread(() -> Toast.makeText(activity,
              "У вас последняя версия " + Version.NAME, Toast.LENGTH_SHORT).show());
          return;
        }
        // With CODE 40, version_code 41 and min_supported 41, the update is mandatory. If
        // min_supported is absent it defaults to 1, so the update stays optional.
        boolean mandatory = Version.CODE < minSupported;
        if (mandatory) {
          // Принудительный режим – показываем немедленно, отказаться нельзя.
          activity.runOnUiThread(() -> offer(activity, code, name, url, sha, size, notes, true));
        } else {
          // Сборка ещё поддерживается – не открываем диалог, а только
          // запоминаем находку: пользователь сам решает, когда обновляться.
          pending = info;
          // The UI thread is told about the stored update even on automatic checks. Only manual
          // checks add the toast.
          activity.runOnUiThread(() -> {
            MainActivity.updateReady();
            if (manual) Toast.makeText(activity,
                "Доступна версия " + name, Toast.LENGTH_SHORT).show();
          });
        }
      } catch (Exception e) {
        // Сеть или сервер – тихо игнорируем на автопроверке, тостом на ручной.
        if (manual) activity.runOnUiThread(() ->
            Toast.makeText(activity, "Не удалось проверить обновления — нет связи",
                Toast.LENGTH_SHORT).show());
      }
    }).start();
  }

  private static JSONObject fetchJson(Activity activity) throws Exception {
    // The changing t parameter makes each request a new URL, so no cached copy of version.json is
    // returned.
    HttpsURLConnection c = (HttpsURLConnection)
        new URL(VERSION_URL + "?t=" + System.currentTimeMillis()).openConnection();
    c.setConnectTimeout(10000);
    c.setReadTimeout(30000);
    c.setUseCaches(false);
    c.setRequestProperty("User-Agent", UA);
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      byte[] buf = new byte[65536];
      int n, total = 0;
      // Reading stops once at least 64 KiB has been collected, so the body is at most one extra
      // buffer past that limit.
      while ((n = in.read(buf)) > 0 && total < buf.length) {
        body.write(buf, 0, n);
        total += n;
      }
    } finally {
      c.disconnect();
    }
    // The bytes are decoded once, so a character split between reads stays whole.
    return new JSONObject(body.toString("UTF-8"));
  }

  /// Найденное обновление в JSON (code, name, notes), либо "{}".
  static String pendingJson() {
    JSONObject info = pending;
    // Returns "{}" when nothing was found or when the stored code is not newer than the running
    // build.
    if (info == null || info.optInt("version_code") <= Version.CODE) return "{}";
    try {
      return new JSONObject()
          .put("code", info.optInt("version_code"))
          .put("name", info.optString("version_name"))
          .put("notes", info.optString("notes"))
          .toString();
    } catch (Exception e) { return "{}"; }
  }

  static void installPending(final Activity activity) {
    final JSONObject info = pending;
    // With nothing pending, this only runs a manual check, which at best stores an update and
    // signals MainActivity. Nothing is installed on this call.
    if (info == null) { checkOnColdStart(activity); return; }
    // pending is only set after check has validated the url prefix and the hash format, so these
    // values have already passed those tests.
    startInstallFlow(activity, info.optString("url"),
        info.optString("sha256").toLowerCase(Locale.ROOT),
        info.optLong("size", -1));
  }

  private static void offer(final Activity activity, final int code, final String name,
                            final String url, String sha, final long size,
                            String notes, boolean mandatory) {
    // Skips the dialog when the activity is already closing.
    if (activity.isFinishing()) return;
    AlertDialog.Builder b = new AlertDialog.Builder(activity)
        .setTitle("Доступна версия " + name)
        .setMessage(notes.isEmpty() ? "Скачать и обновить приложение?"
            : notes + "\n\nСкачать и обновить приложение?")
        .setPositiveButton("Обновить", (d, w) -> startInstallFlow(activity, url, sha, size));
    // A mandatory offer has no dismiss button and cannot be cancelled, so "Обновить" is the only
    // way to close it.
    if (!mandatory) b.setNegativeButton("Не сейчас", null);
    else b.setCancelable(false);
    b.show();
  }

  private static void startInstallFlow(final Activity activity, final String url,
                                       final String sha, final long size) {
    // Без разрешения на установку из этого источника объясняем и переводим
    // в нужный экран настроек.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(activity)
          .setTitle("Нужно разрешение")
          .setMessage("Разрешите Хомяку устанавливать обновления — Android спросит один раз.")
          .setPositiveButton("Открыть настройки", (d, w) -> {
            try {
              activity.startActivity(new Intent(
                  android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {}
          })
          .setNegativeButton("Не сейчас", null)
          .show();
      // Nothing resumes on its own after permission is granted; the install has to be started
      // again.
      return;
    }
    // The progress dialog cannot be cancelled; downloadAndCommit dismisses it on both success and
    // failure.
    final AlertDialog progress = new AlertDialog.Builder(activity)
        .setTitle("Скачиваю обновление…").setMessage("0%").setCancelable(false).create();
    progress.show();

    new Thread(() -> downloadAndCommit(activity, url, sha, size, progress)).start();
  }

  private static String hex(byte[] d) {
    StringBuilder sb = new StringBuilder(d.length * 2);
    // Java formats a byte with %x as unsigned, so -1 becomes "ff". A 32-byte digest gives 64
    // lowercase characters, the form check requires.
    for (byte b : d) sb.append(String.format(Locale.ROOT, "%02x", b));
    return sb.toString();
  }

  private static void downloadAndCommit(final Activity activity, String url, String sha,
                                        long size, final AlertDialog progress) {
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    // -1 marks "no session yet", so the catch block abandons only a session that was actually
    // created.
    int sessionId = -1;
    try {
      PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      // Сессия только для собственного пакета.
      params.setAppPackageName(activity.getPackageName());
      sessionId = installer.createSession(params);

      HttpsURLConnection c = (HttpsURLConnection)
          new URL(url + "?t=" + System.currentTimeMillis()).openConnection();
      c.setConnectTimeout(10000);
      c.setReadTimeout(60000);
      c.setUseCaches(false);
      c.setRequestProperty("User-Agent", UA);
      // Uses the server's Content-Length when it sends one, otherwise the size from version.json.
      // If both are unknown the value is -1.
      long total = c.getContentLengthLong() > 0 ? c.getContentLengthLong() : size;
      MessageDigest md = MessageDigest.getInstance("SHA-256");

      try (PackageInstaller.Session session = installer.openSession(sessionId)) {
        long done = 0;
        try (InputStream in = c.getInputStream();
             OutputStream out = session.openWrite("homyak.apk", 0, total > 0 ? total : -1)) {
          byte[] buf = new byte[131072];
          int n;
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            md.update(buf, 0, n);
            done += n;
            if (total > 0) {
              // The multiply is done in long before dividing. For example, 5,000,000 of 20,000,000
              // bytes gives 25.
              int pct = (int) (done * 100 / total);
              activity.runOnUiThread(() -> progress.setMessage(pct + "%"));
            }
          }
          // Flushes the written bytes to storage before the stream closes and the session is
          // committed.
          session.fsync(out);
        }

        String got = hex(md.digest());
        // The digest covers exactly the bytes written to the session. The length is compared only
        // when version.json gave a positive size.
        if (!got.equals(sha) || (size > 0 && done != size))
          throw new SecurityException("checksum mismatch");

        activity.runOnUiThread(() -> progress.setMessage("Устанавливаю…"));

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
        PendingIntent pi = PendingIntent.getBroadcast(activity, 0,
            new Intent(activity, InstallReceiver.class), piFlags);
        // The commit returns at once; the install result arrives later as a broadcast to
        // InstallReceiver.
        session.commit(pi.getIntentSender());
      }
      // The progress dialog closes right after the commit, before the install result is known.
      activity.runOnUiThread(progress::dismiss);

    } catch (Exception e) {
      // Abandoning the session discards any partly written or rejected APK. An error while
      // abandoning is ignored, so the user still sees the failure dialog.
      if (sessionId != -1) { try { installer.abandonSession(sessionId); } catch (Exception ignored) {} }
      // Причину в отчёт отправляет installFailed.
      String reason = e.getClass().getSimpleName()
          + (e.getMessage() == null ? "" : ": " + e.getMessage());
      activity.runOnUiThread(() -> {
        progress.dismiss();
        installFailed(activity, reason);
      });
    }
  }

  /// Сообщает о неудачной установке и предлагает скачать APK браузером.
  static void installFailed(Activity activity, String cause) {
    // An empty or null cause is reported as "UNKNOWN", and the dialog text falls back to a generic
    // message.
    String detail = cause == null || cause.isEmpty() ? "UNKNOWN" : cause;
    Push.report(activity, "UPDATE " + detail);
    // The report is sent even when the activity is closing; only the dialog is skipped.
    if (activity.isFinishing()) return;
    new AlertDialog.Builder(activity)
        .setTitle("Обновление не установилось")
        .setMessage((cause == null || cause.isEmpty()
            ? "Файл повреждён или установка прервана."
            : cause)
            + "\nМожно скачать обновление браузером и поставить вручную.")
        .setPositiveButton("Скачать в браузере", (d, w) -> {
          try {
            activity.startActivity(new Intent(
                Intent.ACTION_VIEW, Uri.parse(BROWSER_APK)));
          } catch (Exception ignored) {}
        })
        .setNegativeButton("Закрыть", null)
        .show();
  }

}
