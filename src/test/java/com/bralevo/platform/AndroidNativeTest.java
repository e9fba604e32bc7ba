/*
 * Checks the requests the native side makes of AndroidNative and AndroidDowntimeManagerNative.
 * Each test uses a fresh AndroidNative bound to a started PokerActivity. Results are read from
 * Robolectric shadows for the vibrator, system properties and connectivity. Others come from the
 * static state of the Adjust, Batch and Emarsys test classes, or from the native calls Host
 * records.
 */
package com.bralevo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Vibrator;

import com.adjust.sdk.Adjust;
import com.batch.android.Batch;
import com.bralevo.Host;
import com.bralevo.PokerActivity;
import com.emarsys.Emarsys;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.UUID;

/** What the native side asks of AndroidNative and AndroidDowntimeManagerNative. */
@RunWith(RobolectricTestRunner.class)
public class AndroidNativeTest
{
    private PokerActivity activity;
    private AndroidNative android;

    @Before
    public void setUp()
    {
        Host.prepare();
        activity = Host.start();
        android = new AndroidNative(activity);
    }

    @Test
    public void vibratesAndTellsTheDevice()
    {
        // StartVibration is expected to vibrate for 500 ms.
        android.StartVibration();
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // The serial number is read from the ril.serialnumber system property, overridden here.
        ShadowSystemProperties.override("ril.serialnumber", "R58M1234");
        assertEquals("R58M1234", android.getSerialNumber());
        // getUUIDNumber must parse as a UUID and return a different one on each call.
        UUID first = UUID.fromString(android.getUUIDNumber());
        assertNotEquals(first, UUID.fromString(android.getUUIDNumber()));
    }

    @Test
    public void handsUsersAndSwitchesToTheSdks()
    {
        android.SetEmarsysContactFieldValue("player-9");
        assertEquals("player-9", Emarsys.contactFieldValue);
        android.SetBatchUserID("player-9");
        assertEquals("player-9", Batch.User.identifier);
        // An empty id clears the Batch identifier to null rather than storing an empty string.
        android.SetBatchUserID("");
        assertNull(Batch.User.identifier);

        // SetBatchEnabled maps inversely onto Batch.optedOut: false opts out, and true opts back
        // in.
        android.SetBatchEnabled(false);
        assertTrue(Batch.optedOut);
        android.SetBatchEnabled(true);
        assertFalse(Batch.optedOut);
        android.SetAdjustEnabled(false);
        // Adjust's state is awaited in both directions rather than asserted straight after the
        // call.
        Host.await(() -> !Adjust.isEnabled());
        android.SetAdjustEnabled(true);
        Host.await(Adjust::isEnabled);
    }

    @Test
    public void withoutPlayServicesNoTokenOrAdvertisingIdReachesTheNativeSide()
    {
        // Both requests fail here and are only logged, one line each, so the native side gets no
        // callback.
        android.RequestFirebaseToken();
        android.RequestAdvertisingInfo();
        Host.await("===== Android FCM registration", "token failed");
        Host.await("===== Android AdvertisingInfo", "NullPointerException");
        assertTrue(Host.nativeCalls().isEmpty());
    }

    @Test
    public void reportsWhetherTheActiveNetworkReachesTheInternet()
    {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the INTERNET capability so the first check is true. Removing
        // the active network info then makes it false.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);

        AndroidDowntimeManagerNative downtime = new AndroidDowntimeManagerNative(activity);
        assertTrue(downtime.getConnectedToInternet());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(downtime.getConnectedToInternet());
    }
}
