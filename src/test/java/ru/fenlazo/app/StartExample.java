package ru.fenlazo.app;

import static org.robolectric.Shadows.shadowOf;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does, with Robolectric as the host and the cabinet's stand-in
 * (stubs/) on this machine, and prints what started. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test public void start() throws Exception {
        Stub.server();
        // The host's part: App is created (attachBaseContext, onCreate), providers start, then the launcher activity.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ru.fenlazo.app.firebaseinitprovider");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String token = Stub.token(a);
        System.out.println("App: " + a.getApplication().getClass().getName());
        System.out.println("Opened: " + shadowOf(a.web).getLastLoadedUrl());
        System.out.println("Bridge: window." + MainActivity.BRIDGE + ", version " + Stub.bridge(a).version(token));
        System.out.println("Page telemetry: window." + MainActivity.TELEMETRY);
        Thread.sleep(2000); // what the start sends reaches the stand-in
    }
}
