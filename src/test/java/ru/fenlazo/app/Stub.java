package ru.fenlazo.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;

import cabinet.CabinetServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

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
}
