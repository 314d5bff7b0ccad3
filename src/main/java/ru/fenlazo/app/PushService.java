/*
 * Receives Firebase callbacks. A new token goes to Push.saveToken, and a data message with a title
 * or body becomes a notification. The target URL is limited to the cabinet prefix, delivery is
 * acknowledged through Telemetry, and an update check starts when the URL contains update=1.
 * Tapping the notification opens MainActivity with the OPEN_URL action and the url, n and open-key
 * extras.
 */
package ru.fenlazo.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Приём пушей и показ уведомлений.
 */
public class PushService extends FirebaseMessagingService {

    private static final String CHANNEL = "pushes";

    @Override
    public void onNewToken(String token) {
        Push.saveToken(this, token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the data payload is read; the message's notification fields are ignored.
        Map<String, String> d = message.getData();
        String title = d.get("title");
        String body = d.get("body");
        // пустой пуш не показываем
        if ((title == null || title.isEmpty()) && (body == null || body.isEmpty())) return;

        String url = d.get("url");
        // A missing url, or any url not starting with CABINET, falls back to CABINET itself.
        if (url == null || !url.startsWith(MainActivity.CABINET)) url = MainActivity.CABINET;
        // n may be null and is passed on unchanged to Telemetry and the intent extra.
        String n = d.get("n");

        // аналитика рассылки: доставлено
        Telemetry.pushAck(this, n, "delivered");

        // ссылка с update=1 — сразу проверяем обновление
        if (url.contains("update=1")) MainActivity.checkUpdateNow();

        NotificationManager nm = getSystemService(NotificationManager.class);
        // Creating a channel that already exists with the same values does nothing, so calling
        // this on every message is harmless.
        nm.createNotificationChannel(new NotificationChannel(
                CHANNEL, "Уведомления", NotificationManager.IMPORTANCE_HIGH));
        // Uses the low 31 bits of the current time, so the id is never negative. It is both the
        // notification id and the PendingIntent request code, so two messages in the same
        // millisecond share an id and the later one replaces the earlier.
        int id = (int) (System.currentTimeMillis() & 0x7fffffff);
        Intent open = new Intent(this, MainActivity.class)
                .setAction(MainActivity.OPEN_URL)
                .putExtra("url", url)
                .putExtra("n", n)
                // ключ устройства для открытия из пуша
                .putExtra("k", Push.openKey(this));
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching PendingIntent. FLAG_IMMUTABLE
        // stops other apps from changing it.
        PendingIntent tap = PendingIntent.getActivity(this, id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_push)
                .setContentTitle(title != null && !title.isEmpty() ? title : "Хомяк")
                .setContentText(body != null ? body : "")
                .setStyle(new Notification.BigTextStyle().bigText(body != null ? body : ""))
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
        nm.notify(id, notification);
    }
}
