/*
 * Push data messages become high-priority notifications on the "oht_alerts" channel. A message is
 * dropped when it has no title, when the "enabled" flag in the "oht_push" preferences is unset
 * (the default is false), or when notification permission is missing on Android 13 and later.
 * Tapping the notification brings MainActivity forward; a relative path in "url" is sent along as
 * the "oht_url" extra, which MainActivity reads. Messages with the same tag, or the same title
 * when there is no tag, replace each other.
 */
package pk.pelnolia.stockpro;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push data messages and shows them as notifications, but only when the
 * in-app push toggle is on and notifications are permitted.
 */
public class OhtMessagingService extends FirebaseMessagingService {

    /**
     * The channel id is shared by channel creation and every notification built here.
     */
    static final String CHANNEL = "oht_alerts";

    /**
     * The token is not saved or sent anywhere.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        // Nothing to store.
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> d = message.getData();
        String title = d.get("title");
        if (title == null || title.isEmpty()) return; // ignore malformed pushes

        // Respect the in-app push toggle.
        if (!getSharedPreferences("oht_push", MODE_PRIVATE).getBoolean("enabled", false)) return;

        // Android 13+: never notify without runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        // A missing body becomes empty text.
        String body = d.get("body") == null ? "" : d.get("body");
        String url = d.get("url");
        String tag = d.get("tag") == null ? title : d.get("tag");
        // The tag's hash serves as both the notification id and the PendingIntent request code. A
        // repeated tag replaces the earlier notification, and FLAG_UPDATE_CURRENT gives its intent
        // the new url.
        int id = tag.hashCode();

        // The channel is created for every message; creating a channel whose id already exists
        // does not make a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Alerts", NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
        }

        Intent open = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP brings a running MainActivity to the top and delivers the
        // intent through onNewIntent rather than starting a new copy.
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // This check matches the one in MainActivity, so only a path starting with one slash is
        // passed on.
        if (url != null && url.startsWith("/") && !url.startsWith("//")) open.putExtra("oht_url", url);
        PendingIntent pi = PendingIntent.getActivity(
            this, id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_oht)
            .setColor(0xFF0B1F3A)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pi);
        // A SecurityException, for example when permission is revoked between the check and this
        // call, drops the notification without crashing.
        try {
            NotificationManagerCompat.from(this).notify(id, b.build());
        } catch (SecurityException ignored) {
        }
    }
}
