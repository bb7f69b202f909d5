/*
 * Turns incoming push messages into one system notification. onMessageReceived keeps only messages
 * that have a notification part whose title and body are both non-blank. It reads an optional
 * channel name, link and sound setting from the data map and passes them to showNotification. That
 * method chooses the tap target, builds the notification, creates the channel on Android O and
 * later, and posts it. Any exception on the receive path is swallowed, so a bad message produces
 * no notification.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elletor.videoeditor.screenrecorder.R;

import java.util.Map;

import unnamed.StringUtils;

public class FCMService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            RemoteMessage.Notification notification = message.getNotification();
            if (notification != null) {
                String title = notification.getTitle();
                String body = notification.getBody();
                if (!StringUtils.isBlank(title) && !StringUtils.isBlank(body)) {
                    // Defaults used when the data map is empty or lacks these keys; a blank
                    // channel_name also falls back to "News".
                    String channelName = "News";
                    String link = null;
                    boolean noSound = false;
                    Map<String, String> data = message.getData();
                    if (data != null && !data.isEmpty()) {
                        channelName = data.get("channel_name");
                        if (StringUtils.isBlank(channelName)) {
                            channelName = "News";
                        }
                        link = data.get("link");
                        // parseBoolean returns true only for "true" in any letter case. A missing
                        // key gives null, which parses as false, so the sound stays on.
                        noSound = Boolean.parseBoolean(data.get("no_sound"));
                    }
                    showNotification(title, body, channelName, link, noSound);
                }
            }
        } catch (Exception e) {
            // failure
        }
    }

    private void showNotification(String title, String body, String channelName, String link, boolean noSound) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            Intent intent;
            if (!StringUtils.isBlank(link) && (link.startsWith("market://") || link.startsWith("http://") || link.startsWith("https://"))) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            } else {
                intent = new Intent(this, SplashActivity.class);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            String channelId = getString(R.string.default_notification_channel_id);
            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the latest
            // message's tap target replaces the earlier one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            // The sound is set on the builder only; on Android O and later the channel's settings
            // govern sound.
            if (!noSound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            // Channels exist only from Android O. The channel id comes from resources and its
            // display name comes from the message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // The fixed id 1 means each new message replaces any notification from this service
            // that is already shown.
            notificationManager.notify(1, builder.build());
        }
    }
}
