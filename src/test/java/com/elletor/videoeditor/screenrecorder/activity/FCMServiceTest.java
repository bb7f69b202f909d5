/*
 * Drives the push-message service with hand-built messages and reads what Robolectric's
 * notification manager records. The first case checks that a message with a web link posts its
 * title and body on a "News" channel, and that tapping the notification views the link. The second
 * case checks two things: a blank body posts nothing, and a link with another scheme makes the tap
 * open the splash screen with no data. Messages use the FCM bundle layout, so RemoteMessage reads
 * them as notification messages.
 */
package com.elletor.videoeditor.screenrecorder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    /** A notification message as FCM delivers it: the notification fields under gcm.n.*, data beside. */
    private static RemoteMessage message(String title, String body, String link) {
        Bundle bundle = new Bundle();
        // The "1" under gcm.n.e makes RemoteMessage treat the bundle as carrying a notification
        // payload.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        // A null link leaves the key out entirely, so the service sees no link rather than an
        // empty one.
        if (link != null) {
            bundle.putString("link", link);
        }
        return new RemoteMessage(bundle);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messageWithLinkPostsNotificationThatOpensTheLink() {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        service.onMessageReceived(message("Title", "Body text", "https://example.com/news"));

        // Each Robolectric test gets a fresh application, so index 0 is the notification this
        // message just posted.
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("News", notifications().getNotificationChannels().get(0).getName());
        // The saved intent inside the content PendingIntent is what a tap would launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/news", tap.getDataString());
    }

    @Test
    public void linkOtherThanWebOrMarketOpensTheAppAndBlankBodyPostsNothing() {
        FCMService service = Robolectric.buildService(FCMService.class).create().get();
        // A body of a single space counts as blank, so nothing is posted. The next message is then
        // the first entry in the manager's list.
        service.onMessageReceived(message("Title", " ", null));
        assertEquals(0, notifications().size());

        service.onMessageReceived(message("Title", "Body", "ftp://example.com"));
        Intent tap = shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent();
        // An ftp link is neither web nor market, so the tap goes to the splash activity and
        // carries no data URI.
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertNull(tap.getData());
    }
}
