/*
 * Drives the update path against CabinetServer. release publishes an APK and version.properties
 * under app/, logs in and opens an activity. found asks for a check and waits for both the update
 * info and the page's "update" event. The tests then cover a committed PackageInstaller session,
 * an APK whose bytes changed after the check, the install-permission dialog, a forced update, the
 * "latest version" toast and the receiver's confirm step.
 */
package ru.fenlazo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import cabinet.CabinetServer;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Updates: version.json from the cabinet, download into a PackageInstaller session. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private MainActivity a;
    private PlayerBridge b;
    private String t;

    /**
     * The version name is "1.6." followed by the code, so 41 gives "1.6.41". The APK's bytes also
     * depend on the code, and min_supported decides whether the offer is forced.
     */
    private void release(int code, int minSupported) throws Exception {
        Stub.server();
        Stub.login("update-1");
        Stub.write("app/homyak.apk", ("APK " + code).getBytes(StandardCharsets.UTF_8));
        Stub.write("app/version.properties", ("version_code=" + code + "\nversion_name=1.6." + code
            + "\nmin_supported=" + minSupported + "\nnotes=Исправления\n").getBytes(StandardCharsets.UTF_8));
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        b = Stub.bridge(a);
        t = Stub.token(a);
    }

    /** A push or the page asks; the page is told and reads what was found. */
    private JSONObject found() throws Exception {
        b.checkUpdate(t);
        // Waits first for updateInfo to hold code 41, then for the page to be told with an
        // "update" event; found returns only after both.
        assertTrue(Stub.until(() -> b.updateInfo(t).contains("\"code\":41")));
        assertTrue(Stub.until(() -> shadowOf(a.web).getLastEvaluatedJavascript().contains("\"update\"")));
        return new JSONObject(b.updateInfo(t));
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestDialog(); }

    @Test public void newerVersionIsOfferedAndItsApkPassesTheSha256Check() throws Exception {
        release(41, 1);
        JSONObject info = found();
        assertEquals("1.6.41", info.getString("name"));
        assertEquals("Исправления", info.getString("notes"));
        // With install permission granted, installUpdate downloads at once, behind the progress
        // dialog, instead of asking for permission.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        b.installUpdate(t);
        AlertDialog progress = dialog();
        assertEquals("Скачиваю обновление…", shadowOf(progress).getTitle().toString());
        assertTrue(Stub.until(() -> !progress.isShowing()));
        // A failure would show a new dialog, so the progress dialog still being the latest means
        // none appeared.
        assertSame(progress, dialog()); // no failure shown
        // The session was committed: its outcome is sent to InstallReceiver.
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().stream().anyMatch(i ->
            InstallReceiver.class.getName().equals(i.getComponent().getClassName())));
    }

    @Test public void apkThatDiffersFromVersionJsonIsAbandonedAndReported() throws Exception {
        CabinetServer s = Stub.server();
        release(41, 1);
        found();
        // The APK is replaced after the check, so its SHA-256 no longer matches the one read with
        // the version. The session is abandoned, leaving none behind.
        Stub.write("app/homyak.apk", "tampered".getBytes(StandardCharsets.UTF_8));
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        b.installUpdate(t);
        assertTrue(Stub.until(() -> "Обновление не установилось".equals(shadowOf(dialog()).getTitle().toString())));
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertTrue(Stub.until(() -> s.received("/lk/push/register").stream()
            .anyMatch(r -> r.body.contains("UPDATE SecurityException: checksum mismatch"))));
        // Waits a little longer to show the mismatch is reported exactly once to
        // /lk/push/register.
        Thread.sleep(300);
        assertEquals(1, s.received("/lk/push/register").stream().filter(r -> r.body.contains("checksum")).count());
    }

    @Test public void withoutInstallPermissionTheSettingsScreenIsOffered() throws Exception {
        release(41, 1);
        found();
        // Without install permission, the dialog's positive button opens
        // ACTION_MANAGE_UNKNOWN_APP_SOURCES instead of downloading.
        shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(false);
        b.installUpdate(t);
        assertEquals("Нужно разрешение", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stub.until(() -> true);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    }

    @Test public void unsupportedBuildIsForcedAndCurrentOneIsLatest() throws Exception {
        // With min_supported 41, checkUpdateNow shows a dialog that cannot be cancelled and has no
        // visible negative button.
        release(41, 41);
        MainActivity.checkUpdateNow();
        assertTrue(Stub.until(() -> dialog() != null && shadowOf(dialog()).getTitle().toString().equals("Доступна версия 1.6.41")));
        assertFalse(shadowOf(dialog()).isCancelable());
        assertFalse(dialog().getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        // Code 40 is not offered as an update: the toast names the installed 1.6.17 as the latest.
        release(40, 1);
        MainActivity.checkUpdateNow();
        assertTrue(Stub.until(() -> "У вас последняя версия 1.6.17".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test public void installerAsksTheUserToConfirm() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION makes InstallReceiver start the system's confirm intent taken
        // from EXTRA_INTENT.
        new InstallReceiver().onReceive(m, new Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(m).getNextStartedActivity().getAction());
    }
}
