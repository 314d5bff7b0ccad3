package ru.fenlazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import cabinet.CabinetServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The cabinet's stand-in, started once for the test JVM, and what the tests share around it. */
final class Stub {
    private Stub() {}

    static File data;
    private static CabinetServer server;

    static synchronized CabinetServer server() throws Exception {
        if (server == null) {
            data = Files.createTempDirectory("cabinet").toFile();
            server = new CabinetServer(data, new File(System.getProperty("javax.net.ssl.trustStore")), "changeit", 443);
        }
        return server;
    }

    /** A logged-in WebView: the session and CSRF cookies on the cabinet's hosts. */
    static void login(String session) {
        for (String host : new String[]{"bot.example", "cabinet.example", "app.example", "app-server.example"}) {
            CookieManager.getInstance().setCookie("https://" + host + "/lk/", "lk_session=" + session);
            CookieManager.getInstance().setCookie("https://" + host + "/lk/", "lk_csrf=c-" + session);
        }
    }

    /** Runs the main looper until the condition holds; false after 20 s. */
    static boolean until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    static void write(String path, byte[] bytes) throws Exception {
        File f = new File(data, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /** The token that the cabinet's page is handed once it has loaded. */
    static String token(MainActivity a) {
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, MainActivity.CABINET);
        Matcher m = Pattern.compile("homyakToken='([^']+)'").matcher(shadowOf(a.web).getLastEvaluatedJavascript());
        return m.find() ? m.group(1) : null;
    }

    /** The bridge that MainActivity registered on its WebView. */
    static PlayerBridge bridge(MainActivity a) {
        return (PlayerBridge) shadowOf(a.web).getJavascriptInterface(MainActivity.BRIDGE);
    }

    /** The next service start that the app asked for, once the main looper has run. */
    static Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The system's part for a service: hands it each start the app asked for, and destroys it
     *  once it stopped itself. Returns the running service, or null. */
    static <T extends Service> ServiceController<T> deliver(Class<T> cls, ServiceController<T> svc) {
        if (svc != null && shadowOf(svc.get()).isStoppedBySelf()) { svc.destroy(); svc = null; }
        for (Intent i; (i = started()) != null; ) {
            if (svc == null) svc = Robolectric.buildService(cls, i).create();
            svc.withIntent(i).startCommand(0, 1);
        }
        return svc;
    }

    /** The system's answer to the activity's permission request, delivered as Android does. */
    static void answer(Activity a, int code, String permission, boolean granted) {
        if (granted) shadowOf(a.getApplication()).grantPermissions(permission);
        Intent data = new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                new int[]{granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ReflectionHelpers.callInstanceMethod(Activity.class, a, "dispatchActivityResult",
            ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, code),
            ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data),
            ClassParameter.from(String.class, "permission"));
    }
}
