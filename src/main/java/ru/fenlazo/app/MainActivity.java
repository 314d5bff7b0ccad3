/*
 * Hosts the cabinet web page in a WebView and wires it to native code. Each launch makes a random
 * token that is handed only to pages under the cabinet prefix, and two JavaScript interfaces are
 * registered. Microphone requests from the page and from native recording share one runtime
 * permission request. Notification and installer intents become page loads or page events. A
 * static reference to the running instance lets services and the bridge post work onto its UI
 * thread, and static fields publish connectivity and system-bar insets. Events raised before the
 * cabinet page finishes loading wait in a single slot and are replayed after the ready event.
 */
package ru.fenlazo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Кабинет в WebView и мост к нему (PlayerBridge). Держит флаг сети и инсеты,
 * разбирает интенты из уведомлений, на старте и возврате делает обслуживание.
 */
public class MainActivity extends Activity {

    /**
     * Prefix that gates three things: the token handoff in onPageFinished, the URL accepted from
     * push intents, and the default page loaded when no push URL applies.
     */
    static final String CABINET = "https://cabinet.example/lk/";
    /**
     * Action of intents built from push notifications; handle accepts them only with a cabinet URL
     * and a matching device key.
     */
    static final String OPEN_URL = "ru.fenlazo.app.OPEN_URL";
    /** Имя моста в JS. */
    static final String BRIDGE = "HomyakApp";
    /** Имя входа телеметрии страницы в JS. */
    static final String TELEMETRY = "HomyakTelemetry";
    /** Код запроса микрофона (2 — уведомления, см. Push.maybeAsk). */
    private static final int REQ_MIC = 3;

    /**
     * Seeded in onCreate from the active network, then flipped by the default-network callback,
     * which the system may run off the UI thread; volatile so readers on other threads see the
     * latest value.
     */
    static volatile boolean online;
    /**
     * System-bar insets in CSS pixels, rewritten on every inset dispatch to the WebView.
     */
    static int insTop, insBottom;

    /** Работающий экран: к нему идут команды из сервисов и моста. */
    private static volatile MainActivity current;

    /**
     * Package-private so tests can reach the WebView's registered interfaces.
     */
    WebView web;
    /**
     * Shared with PlayerBridge at construction and injected into the cabinet page as
     * window.homyakToken.
     */
    private String token;
    /**
     * Kept so onDestroy can unregister the same callback object that onCreate registered.
     */
    private ConnectivityManager.NetworkCallback net;
    /**
     * Held so askConsent can tell whether the dialog is already on screen.
     */
    private AlertDialog consentDialog;
    // Ждут ответа на запрос RECORD_AUDIO: владелец родной записи и запрос микрофона страницы.
    private String micOwner;
    private PermissionRequest micAsk;
    // Страница кабинета загружена; событие, пришедшее раньше, ждёт её в early.
    private boolean pageLoaded;
    /**
     * Holds only one event: a second tell before the page loads replaces the first.
     */
    private String early;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Set first so the static helpers can reach this instance during the rest of start-up.
        current = this;
        // Новый токен на каждый запуск: его знает только страница кабинета.
        byte[] b = new byte[18];
        new SecureRandom().nextBytes(b);
        // 18 random bytes encode to exactly 24 Base64 characters with no padding; the URL-safe
        // alphabet has no quote or backslash, so the token fits inside the single-quoted
        // JavaScript literal below.
        token = Base64.encodeToString(b, Base64.NO_WRAP | Base64.URL_SAFE);

        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        // The bridge receives the same per-launch token that the page gets, so both sides hold one
        // value.
        web.addJavascriptInterface(new PlayerBridge(this, token), BRIDGE);
        // Gets only the application context, so page telemetry does not keep the activity alive.
        web.addJavascriptInterface(new PageTelemetry(this), TELEMETRY);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // Токен получает только страница кабинета.
                if (url == null || !url.startsWith(CABINET)) return;
                // One script sets the token, dispatches the 'ready' event and then replays any
                // event that arrived early, so the page sees ready before that event.
                v.evaluateJavascript("window.homyakToken='" + token + "';" + event("ready")
                    + (early != null ? event(early) : ""), null);
                // From here on, tell dispatches at once instead of parking the event in early.
                pageLoaded = true;
                early = null;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest r) {
                // The loop stops at the first audio-capture resource. If the permission is already
                // held, only that resource is granted, so a request for audio and video gets audio
                // alone. Otherwise the request waits in micAsk until the permission dialog
                // answers.
                for (String res : r.getResources()) {
                    if (!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) continue;
                    if (micGranted(MainActivity.this)) r.grant(new String[]{res});
                    else { micAsk = r; askMic(); }
                    return;
                }
                // Reached only when no audio-capture resource was requested, so any other resource
                // is refused.
                r.deny();
            }
        });
        // Инсеты в CSS-пикселях: под системными панелями страница делает отступы.
        web.setOnApplyWindowInsetsListener((v, in) -> {
            // Divides raw pixels by the display density; for example, a 72 px status bar at
            // density 3.0 becomes an inset of 24.
            float d = getResources().getDisplayMetrics().density;
            insTop = Math.round(in.getSystemWindowInsetTop() / d);
            insBottom = Math.round(in.getSystemWindowInsetBottom() / d);
            // Returns the insets unchanged, so the WebView still receives them.
            return in;
        });
        setContentView(web);

        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // Initial value before the callback reports anything: a device with no active network
        // starts offline.
        online = cm.getActiveNetwork() != null;
        net = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network n) { online = true; }
            @Override public void onLost(Network n) { online = false; }
        };
        cm.registerDefaultNetworkCallback(net);

        // handle returns true only after loading a push URL. Player and recording intents return
        // false, so the default page loads and their event waits in early until onPageFinished.
        if (!handle(getIntent())) web.loadUrl(CABINET);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so later getIntent calls see the newest one.
        setIntent(intent);
        // The result is ignored: an intent that loads nothing leaves the current page in place.
        handle(intent);
    }

    /** Интенты из уведомлений и установщика. true — если открыт адрес из пуша. */
    private boolean handle(Intent i) {
        // A null intent counts as having no action and falls through every branch.
        String a = i == null ? null : i.getAction();
        if (OPEN_URL.equals(a)) {
            String url = i.getStringExtra("url");
            // Ключ устройства подтверждает, что интент из нашего уведомления.
            if (url == null || !url.startsWith(CABINET) || !Push.openKey(this).equals(i.getStringExtra("k")))
                return false;
            // The "opened" acknowledgement is sent with the push's "n" extra before the page
            // loads.
            Telemetry.pushAck(this, i.getStringExtra("n"), "opened");
            web.loadUrl(url);
            return true;
        }
        // Opening from the player or recording notification becomes a page event, not a
        // navigation.
        if (PlayerService.OPEN_PLAYER.equals(a)) tell("player");
        else if (RecordService.OPEN_REC.equals(a)) tell("rec");
        else if (InstallReceiver.FAILED.equals(a) && InstallReceiver.failedPending) {
            // The flag is cleared before reporting, so a repeated FAILED intent reports the
            // failure only once.
            InstallReceiver.failedPending = false;
            Updater.installFailed(this, null);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reassigned on every resume, so the instance most recently brought to the front receives
        // static commands.
        current = this;
        // Upkeep runs on every return to the screen, not only at launch: consent sync, telemetry
        // ping, update check, offline store upkeep and push registration.
        App.syncConsent(this);
        Telemetry.maybePing(this);
        Updater.maybeCheck(this);
        OfflineStore.finishAll(this);
        OfflineStore.sweep(this);
        Push.maybeRegister(this);
        // The notification prompt waits until consent has been asked; otherwise the consent dialog
        // appears and its answer triggers the prompt, so the two dialogs never stack.
        if (App.asked(this)) Push.maybeAsk(this);
        else askConsent();
    }

    /** Согласие на статистику: раз на версию текста (App.CONSENT_TEXT_V). */
    private void askConsent() {
        // Repeated resumes while the dialog is open do not stack a second copy.
        if (consentDialog != null && consentDialog.isShowing()) return;
        // Not cancelable: only one of the two buttons closes it, and either one records an answer.
        consentDialog = new AlertDialog.Builder(this)
            .setTitle("Статистика")
            .setMessage("Хомяк считает, какими функциями пользуются: анонимные счётчики за день, "
                + "без содержания записей. С вашего согласия обезличенная статистика уходит "
                + "и в AppMetrica. Разрешить?")
            .setPositiveButton("Разрешить", (d, w) -> answer(true))
            .setNegativeButton("Не разрешать", (d, w) -> answer(false))
            .setCancelable(false)
            .show();
    }

    private void answer(boolean v) {
        // Stores the answer first, then moves on to the notification prompt that onResume held
        // back.
        App.setConsent(this, v);
        Push.maybeAsk(this);
    }

    /**
     * Static so code without an activity can check the runtime permission on any Context.
     */
    static boolean micGranted(Context c) {
        return c.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void askMic() {
        // The answer arrives in onRequestPermissionsResult under REQ_MIC.
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
    }

    /** Родная запись без разрешения: спрашиваем, ответ — в onRequestPermissionsResult. */
    static void askMic(String owner) {
        MainActivity a = current;
        // With no running screen there is nobody to ask, so the recorder is told straight away
        // that permission is denied.
        if (a == null) { RecordService.permDenied(); return; }
        // The owner is set on the UI thread just before the request, so the result handler finds
        // it.
        a.runOnUiThread(() -> { a.micOwner = owner; a.askMic(); });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Other request codes, such as the notification request with code 2, are not handled here.
        if (code != REQ_MIC) return;
        // An empty result array, as after an interrupted request, counts as a denial.
        boolean ok = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        // One answer settles both waiters, the native recording owner and the page's pending
        // request, and each is cleared so it is answered only once.
        if (micOwner != null) {
            if (ok) RecordService.start(this, micOwner); else RecordService.permDenied();
            micOwner = null;
        }
        if (micAsk != null) {
            if (ok) micAsk.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE}); else micAsk.deny();
            micAsk = null;
        }
    }

    private static String event(String detail) {
        // JSONObject.quote turns detail into a quoted, escaped JavaScript string; for example,
        // event("player") yields window.dispatchEvent(new
        // CustomEvent('homyak',{detail:"player"})).
        return "window.dispatchEvent(new CustomEvent('homyak',{detail:" + JSONObject.quote(detail) + "}));";
    }

    /** Событие странице: window 'homyak' с detail. */
    private void tell(String detail) {
        if (!pageLoaded) { early = detail; return; }
        web.evaluateJavascript(event(detail), null);
    }

    /** Проверка обновления с сообщением (пуш update=1, мост). С любого потока. */
    static void checkUpdateNow() {
        // current is read once into a local, so a concurrent onDestroy that clears it cannot
        // change the value between the null check and the posted call.
        MainActivity a = current;
        if (a != null) a.runOnUiThread(() -> Updater.checkOnColdStart(a));
    }

    /** Установка найденного обновления (мост). С любого потока. */
    static void installUpdateNow() {
        MainActivity a = current;
        if (a != null) a.runOnUiThread(() -> Updater.installPending(a));
    }

    /** Обновление найдено: страница спросит updateInfo и покажет его. */
    static void updateReady() {
        MainActivity a = current;
        // Marshalled to the UI thread because tell touches pageLoaded, early and the WebView.
        if (a != null) a.runOnUiThread(() -> a.tell("update"));
    }

    @Override
    protected void onDestroy() {
        // Cleared only if this instance is still current, since a newer instance may already have
        // taken its place.
        if (current == this) current = null;
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(net);
        web.destroy();
        super.onDestroy();
    }

    /** Вход телеметрии страницы: JSON → App.fromWeb. */
    static final class PageTelemetry {
        private final Context c;
        PageTelemetry(Context c) { this.c = c.getApplicationContext(); }
        /**
         * The WebView calls interface methods on its own background thread, not the UI thread.
         */
        @JavascriptInterface public void send(String json) { App.fromWeb(c, json); }
    }
}
