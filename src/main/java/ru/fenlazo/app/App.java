/*
 * Sets up crash reporting and usage telemetry for the application process, and keeps the user's
 * opt-in decision for analytics. onCreate starts the local Telemetry counter, and starts
 * AppMetrica only if consent is stored. The decision lives in the private "stats" preferences.
 * syncConsent pushes it to the server on a background thread, and it toggles AppMetrica through
 * the shared activated and on flags. event and fromWeb send native and web-page events through
 * that same gate.
 */
package ru.fenlazo.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import io.appmetrica.analytics.AppMetrica;
import io.appmetrica.analytics.AppMetricaConfig;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;
import org.json.JSONObject;

/**
 * Application-уровень: инициализация телеметрии.
 * ACRA поднимается в attachBaseContext, до onCreate.
 */
public class App extends Application {

    /** Версия текста согласия, под которую сохраняется решение пользователя. */
    static final String CONSENT_TEXT_V = "2026-09-26";

    @Override
    protected void attachBaseContext(Context base) {
        // ACRA.init below is given this Application as its context, so the base context has to be
        // attached first.
        super.attachBaseContext(base);
        try {
            // Each report carries only the seven listed fields, serialized as JSON; nothing else
            // ACRA could collect is included.
            CoreConfigurationBuilder acra = new CoreConfigurationBuilder()
                .withBuildConfigClass(BuildConfig.class)
                .withReportFormat(StringFormat.JSON)
                .withReportContent(
                    ReportField.APP_VERSION_CODE,
                    ReportField.APP_VERSION_NAME,
                    ReportField.ANDROID_VERSION,
                    ReportField.PHONE_MODEL,
                    ReportField.BRAND,
                    ReportField.STACK_TRACE,
                    ReportField.IS_SILENT
                )
                // Падение передаётся и системному обработчику.
                .withAlsoReportToAndroidFramework(true);
            // Reports are POSTed with the same app marker header that syncConsent sends, with a 10
            // s connect timeout and a 20 s socket timeout.
            acra.withPluginConfigurations(
                new HttpSenderConfigurationBuilder()
                    .withUri("https://bot.example/lk/app/crash")
                    .withHttpMethod(HttpSender.Method.POST)
                    .withHttpHeaders(Collections.singletonMap("X-Homyak-App", "1"))
                    .withConnectionTimeout(10_000)
                    .withSocketTimeout(20_000)
                    .build()
            );
            // Any exception from building the configuration or from init is swallowed below, so a
            // failed setup leaves the app running without crash reporting.
            ACRA.init(this, acra);
        } catch (Exception ignored) {
            // Телеметрия не имеет права ронять приложение.
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // В процессе отправки отчётов ACRA ничего больше не инициализируем.
        if (ACRA.isACRASenderServiceProcess()) return;

        // Local Telemetry starts regardless of consent; only AppMetrica is gated.
        Telemetry.init(this);
        // AppMetrica запускаем только при явном согласии.
        if (consent(this)) startMetrica(this);
    }

    // ─── Согласие на сбор ────────────────────────────────────────────────
    // Хранится локально и синхронизируется с сервером.

    private static SharedPreferences prefs(Context c) {
        // All consent keys (asked, consent, consent_at, consent_text_v, synced) share this one
        // private file.
        return c.getSharedPreferences("stats", Context.MODE_PRIVATE);
    }

    /** Уже ли спрашивали про ЭТУ версию текста. Согласие, данное под другую
     *  версию текста, считается неспрошенным. */
    static boolean asked(Context c) {
        // Example: consent=false with asked=true returns true, so a refusal counts for any text
        // version. consent=true with an older consent_text_v returns false, so the question is
        // asked again.
        SharedPreferences p = prefs(c);
        if (!p.getBoolean("consent", false)) return p.getBoolean("asked", false);
        // Согласие дано — оно действует, только если это текущая версия текста.
        return CONSENT_TEXT_V.equals(p.getString("consent_text_v", ""))
            && p.getBoolean("asked", false);
    }

    static boolean consent(Context c) {
        // Unlike asked, this ignores consent_text_v, so a consent stored under an older text
        // version still counts here.
        return prefs(c).getBoolean("consent", false);
    }

    static void setConsent(Context c, boolean v) {
        // synced is reset so the new decision is sent even if an earlier one was delivered. apply
        // updates the in-memory preferences at once, so syncConsent on the next line already reads
        // the new values.
        prefs(c).edit().putBoolean("asked", true).putBoolean("consent", v)
                .putLong("consent_at", System.currentTimeMillis())
                // Под какую версию текста получено решение.
                .putString("consent_text_v", CONSENT_TEXT_V)
                .putBoolean("synced", false).apply();
        syncConsent(c);
        // If AppMetrica was never activated in this process, startMetrica tries to activate it,
        // and does nothing when the key is empty. Otherwise sending is resumed and on is set again
        // so event reports.
        if (v) {
            // Не активирована — активируем, иначе просто включаем отправку.
            if (!activated) startMetrica(c);
            else try { AppMetrica.setDataSendingEnabled(true); on = true; } catch (Exception ignored) {}
        } else if (on) {
            // on is cleared before the SDK call, so event stops reporting even if
            // setDataSendingEnabled throws.
            on = false;
            try { AppMetrica.setDataSendingEnabled(false); } catch (Exception ignored) {}
        }
    }

    /** Доносит решение на сервер. */
    static void syncConsent(Context c) {
        SharedPreferences p = prefs(c);
        // Nothing is sent before the user has answered, or once the current answer was
        // acknowledged; a pending decision is resent by any later call.
        if (!p.getBoolean("asked", false) || p.getBoolean("synced", false)) return;
        boolean v = p.getBoolean("consent", false);
        // When no text version was stored, the fallback label pre-1.3.4 is sent instead.
        String textV = p.getString("consent_text_v", "pre-1.3.4");
        new Thread(() -> {
            try {
                String web = "https://bot.example/lk/";
                // The WebView's cookie for the site supplies the login session that authenticates
                // this request.
                String cookie = CookieManager.getInstance().getCookie(web);
                // Без сессии не отправляем — попробуем на следующем запуске.
                if (cookie == null || !cookie.contains("lk_session=")) return;
                HttpsURLConnection con = (HttpsURLConnection)
                    new URL("https://bot.example/lk/app/consent").openConnection();
                con.setConnectTimeout(10_000);
                con.setReadTimeout(20_000);
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("X-Homyak-App", "1");
                con.setRequestProperty("Cookie", cookie);
                con.setRequestProperty("User-Agent", "HomyakApp/" + BuildConfig.VERSION_NAME);
                try (OutputStream os = con.getOutputStream()) {
                    // Example body for a given consent: {"v":true,"text_v":"<saved version>"}.
                    os.write(("{\"v\":" + v + ",\"text_v\":\"" + textV + "\"}").getBytes(StandardCharsets.UTF_8));
                }
                // Only a 200 marks the decision synced; any other code or exception leaves synced
                // false, so the next call sends it again.
                if (con.getResponseCode() == 200) p.edit().putBoolean("synced", true).apply();
                con.disconnect();
            } catch (Exception ignored) { /* попробуем на следующем запуске */ }
        }).start();
    }

    /**
     * activated means AppMetrica.activate succeeded in this process; on means events may be
     * reported. volatile lets event on any thread see changes made by setConsent and startMetrica.
     */
    private static volatile boolean activated, on;

    private static synchronized void startMetrica(Context c) {
        // synchronized together with the activated check keeps activate from running twice; an
        // empty key skips the SDK entirely.
        if (activated || BuildConfig.APPMETRICA_KEY.isEmpty()) return;
        try {
            AppMetrica.activate(c.getApplicationContext(),
                AppMetricaConfig.newConfigBuilder(BuildConfig.APPMETRICA_KEY)
                    .withAppVersion(BuildConfig.VERSION_NAME)
                    // Ни координат, ни рекламных ID, ни крэшей AppMetrica.
                    .withLocationTracking(false)
                    .withAdvIdentifiersTracking(false)
                    .withCrashReporting(false)
                    .withNativeCrashReporting(false)
                    .build());
            // The flags are set only after activate returns, so a failure leaves both false and a
            // later consent tries again.
            activated = true;
            on = true;
        } catch (Exception ignored) {}
    }

    /** Событие и в свой учёт, и (при согласии) в AppMetrica. */
    static void event(String name) {
        // Counted locally first, whatever the consent state.
        Telemetry.count(name);
        if (!on) return;
        try { AppMetrica.reportEvent(name); } catch (Exception ignored) {}
    }

    // ─── Телеметрия из веба ───────────────────────────────────────────────

    /** Принимает `{t:"e"}` (событие) и `{t:"err",...}` (ошибка). Всё прочее
     *  игнорируется. */
    static void fromWeb(Context c, String json) {
        if (json == null) return;
        try {
            // Malformed JSON throws and is dropped by the catch below, like every other error in
            // this method.
            JSONObject o = new JSONObject(json);
            String t = o.optString("t");
            if ("e".equals(t)) {
                String n = o.optString("n");
                // Только разрешённые имена событий.
                if ("transcribe".equals(n) || "share".equals(n)) event(n);
            } else if ("err".equals(t)) {
                // optString turns a missing m, s or u field into an empty string rather than
                // failing.
                Telemetry.jsError(c, o.optString("m"), o.optString("s"), o.optString("u"));
            }
        } catch (Exception ignored) {}
    }
}
