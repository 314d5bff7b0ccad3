package ru.fenlazo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/**
 * Итог сессии установки обновления.
 *
 * STATUS_PENDING_USER_ACTION — показываем подтверждение пользователю.
 * Любой другой код, кроме успеха, — сбой: он передаётся в MainActivity.
 */
public final class InstallReceiver extends BroadcastReceiver {
    static final String FAILED = "ru.fenlazo.app.UPDATE_FAILED";

    /** Показать сбой по возвращении в приложение. */
    static volatile boolean failedPending;

    @Override public void onReceive(Context ctx, Intent intent) {
        // A missing status defaults to STATUS_FAILURE and is handled as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // setFlags replaces any existing flags. NEW_TASK is required to start an activity
                // from a receiver context.
                confirm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // The flag is set before MainActivity starts. With SINGLE_TOP, an existing top
            // instance receives this intent instead of a new instance being created.
            failedPending = true;
            // Сбой показывает MainActivity.
            ctx.startActivity(new Intent(ctx, MainActivity.class)
                    .setAction(FAILED)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
    }
}
