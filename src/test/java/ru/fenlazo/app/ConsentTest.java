package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import cabinet.CabinetServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Test public void answerIsStoredAndReachesServerForSession() throws Exception {
        CabinetServer s = Stub.server();
        Stub.login("consent-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        try { System.out.println("INIT " + com.google.firebase.FirebaseApp.initializeApp(RuntimeEnvironment.getApplication())); System.out.println("PROV " + android.content.pm.PackageManager.class); com.google.firebase.messaging.FirebaseMessaging.getInstance(); } catch (Exception e) { e.printStackTrace(); }
        System.out.println("APPS " + com.google.firebase.FirebaseApp.getApps(RuntimeEnvironment.getApplication()));
        assertTrue(App.asked(RuntimeEnvironment.getApplication()));
        assertTrue(App.consent(RuntimeEnvironment.getApplication()));
        assertTrue(Stub.until(() -> s.received("/lk/app/consent").stream().anyMatch(r -> r.session.equals("consent-1"))));
    }
}
