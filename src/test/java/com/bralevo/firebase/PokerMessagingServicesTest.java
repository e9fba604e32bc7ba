/*
 * Drives PokerMessagingServices.onMessageReceived with hand-built RemoteMessage bundles and reads
 * the notifications recorded by Robolectric's NotificationManager shadow. Three payload shapes are
 * covered: Emarsys messages marked by ems_msg, messages carrying applicationId, and notification
 * messages marked by gcm.n.e. Each resulting notification's content intent must open
 * PokerActivity, with the message id and deep link as extras. setUp switches Batch push off; the
 * Batch test switches it on and expects no notification at all.
 */
package com.bralevo.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import com.bralevo.Host;
import com.bralevo.PokerActivity;
import com.emarsys.Emarsys;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** FCM messages become notifications that open PokerActivity with their deep link. */
@RunWith(RobolectricTestRunner.class)
public class PokerMessagingServicesTest
{
    /**
     * Recreated for every test by Robolectric.setupService, which also runs the service's
     * onCreate.
     */
    private PokerMessagingServices service;

    @Before
    public void setUp()
    {
        Host.prepare();
        // Batch push is off by default here so the service builds notifications itself;
        // batchPushLeavesMessagesToBatch turns it back on.
        Host.config("mobile.batch.push.on", "false");
        service = Robolectric.setupService(PokerMessagingServices.class);
    }

    /**
     * Pairs the varargs as alternating keys and values, so ("title", "Freeroll", "body", "Starts
     * at 8") gives two entries. An odd count throws on the last key. The result lists every
     * notification posted so far, not only the new one.
     */
    private static List<Notification> receive(PokerMessagingServices service, String... keysAndValues)
    {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static Intent opens(Notification notification)
    {
        // Reads the intent saved in the notification's PendingIntent and fails unless it targets
        // PokerActivity.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PokerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void emarsysMessageShowsItsTextOnItsChannelAndOpensItsDeepLink()
    {
        // The channel comes from channel_id. The deep link comes from the url inside the ems
        // JSON's default_action payload.
        Notification notification = receive(service, "ems_msg", "true", "title", "Freeroll", "body", "Starts at 8",
                "channel_id", "99", "ems", "{\"default_action\":{\"payload\":{\"url\":\"pokerapp.deeplink://lobby\"}}}").get(0);

        assertEquals("Freeroll", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts at 8", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("99", notification.getChannelId());
        // A fixed accent colour is expected on the notification.
        assertEquals(Color.parseColor("#1E88E5"), notification.color);
        Intent intent = opens(notification);
        // Emarsys messages carry a constant notification id rather than one taken from the
        // payload.
        assertEquals("emarsysNotificationID", intent.getStringExtra("sNotificationID"));
        assertEquals("pokerapp.deeplink://lobby", intent.getStringExtra("sDeepLink"));
    }

    @Test
    public void ezPushAndPlainMessagesBuildTheirOwnNotifications()
    {
        // For this shape, the title is read from android_header, the text from message, the id
        // from nid and the link from deeplink.
        Notification ezPush = receive(service, "applicationId", "app", "android_header", "Bonus", "message", "For you",
                "nid", "77", "deeplink", "pokerapp.deeplink://cashier").get(0);
        assertEquals("Bonus", ezPush.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("For you", ezPush.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("77", opens(ezPush).getStringExtra("sNotificationID"));
        assertEquals("pokerapp.deeplink://cashier", opens(ezPush).getStringExtra("sDeepLink"));

        // a notification message: no data, the default channel, no deep link
        List<Notification> all = receive(service, "gcm.n.e", "1", "gcm.n.title", "Hello", "gcm.n.body", "World");
        // The list also holds the earlier ezPush notification, so the new one is whichever entry
        // is not that same object.
        Notification plain = all.get(0) == ezPush ? all.get(1) : all.get(0);
        assertEquals("Hello", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("pokerChannelDefault", plain.getChannelId());
        assertEquals(null, opens(plain).getStringExtra("sNotificationID"));
    }

    @Test
    public void batchPushLeavesMessagesToBatch()
    {
        Host.config("mobile.batch.push.on", "true");
        // With Batch push on, neither message shape posts anything. Since receive returns all
        // posted notifications, an empty list also shows nothing was posted before.
        assertTrue(receive(service, "ems_msg", "true", "title", "t", "body", "b").isEmpty());
        assertTrue(receive(service, "gcm.n.e", "1", "gcm.n.title", "Hello", "gcm.n.body", "World").isEmpty());
    }

    @Test
    public void newTokenGoesToEmarsys()
    {
        // The activity is launched before onNewToken; the token must then show up as the one
        // Emarsys push holds.
        Host.launch(null);
        service.onNewToken("token-1");
        assertEquals("token-1", Emarsys.getPush().pushToken);
    }
}
