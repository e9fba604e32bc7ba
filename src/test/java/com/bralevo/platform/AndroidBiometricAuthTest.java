/*
 * Exercises AndroidBiometricAuth on a started PokerActivity, with ShadowBiometricSensor delivering
 * touches and errors to the biometric prompt. Results are read as native-side calls, awaited by
 * their text, such as cppOnProcessActivateBiometric(true). Each flow runs in a fixed order: make
 * the request, idle the main looper so the prompt opens, drive the sensor, then await the native
 * call.
 */
package com.bralevo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import com.bralevo.Host;
import com.bralevo.device.ShadowBiometricSensor;
import com.bralevo.PokerActivity;
import com.bralevo.nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** Biometric login for the native side: credentials saved encrypted, read back under a touch. */
@RunWith(RobolectricTestRunner.class)
public class AndroidBiometricAuthTest
{
    private PokerActivity activity;
    /**
     * Built fresh in setUp for each test's activity.
     */
    private AndroidBiometricAuth auth;

    @Before
    public void setUp()
    {
        Host.prepare();
        activity = Host.start();
        auth = new AndroidBiometricAuth(activity);
    }

    private static void awaitNative(String call)
    {
        Host.await(NativeSide.TAG, call);
    }

    @Test
    public void savesCredentialsEncryptedAndHandsThemBackAfterATouch() throws Exception
    {
        // A non-empty save returns false here, while the empty save below returns true. Idling
        // lets the prompt open before the touch is delivered.
        assertFalse(auth.SaveCredentialsToSecureStorage("alice:secret"));
        Host.idle(0);
        ShadowBiometricSensor.touch(true);
        awaitNative("cppOnProcessActivateBiometric(true)");
        String stored = activity.getSharedPreferences("fingerprint_settings", Context.MODE_PRIVATE).getString("credentials", "");
        // The preference value is Base64 text that must not decode to the plain credentials.
        assertNotEquals("alice:secret", new String(Base64.decode(stored, Base64.DEFAULT), "UTF-8"));

        auth.RequestBiometricAuthentication(false);
        Host.idle(0);
        ShadowBiometricSensor.touch(true);
        // After a successful touch, the credentials stored above are handed back to the native
        // side unchanged.
        awaitNative("cppOnProcessBiometricAuthentication(alice:secret)");

        // empty credentials are kept as they are, and a login with them fails
        assertTrue(auth.SaveCredentialsToSecureStorage(""));
        auth.RequestBiometricAuthentication(false);
        Host.idle(0);
        ShadowBiometricSensor.touch(true);
        awaitNative("cppOnProcessFailedBiometricAuthentication(false)");
    }

    @Test
    public void cancelsAndReportsTheThirdMissOnce() throws Exception
    {
        // Biometrics count as enabled only once the fingerprint feature is declared and at least
        // one fingerprint is enrolled.
        assertFalse(auth.GetDeviceBiometricEnabled());
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
        fingerprints.setDefaultFingerprints(1);
        assertTrue(auth.GetDeviceBiometricEnabled());

        // the user declines to enable it, then misses four times
        auth.SaveCredentialsToSecureStorage("alice:secret");
        Host.idle(0);
        // The negative-button error maps to the cancel callback on the native side.
        ShadowBiometricSensor.error(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel");
        awaitNative("cppOnProcessCancelBiometricAuthentication()");
        auth.SaveCredentialsToSecureStorage("alice:secret");
        Host.idle(0);
        // Four misses, one more than the third, check that the failure is reported only once. The
        // sleep gives any second report time to arrive before counting.
        for (int i = 0; i < 4; i++) {
            ShadowBiometricSensor.touch(false);
        }
        awaitNative("cppOnProcessFailedBiometricAuthentication(true)");
        Thread.sleep(300);
        // Counts every call starting with cppOnProcessFailed in the run, so exactly one failure
        // report is allowed so far.
        assertEquals(1, Host.nativeCalls().stream().filter(c -> c.startsWith("cppOnProcessFailed")).count());

        // the native side closes the prompt
        auth.CancelBiometricAuthentication();
        // The prompt is already closed when CancelBiometricAuthentication returns.
        assertFalse(ShadowBiometricSensor.isOpen());

        // which the native side hears as a failure; nothing was ever activated, so a login fails at once
        Host.await(() -> Host.nativeCalls().size() == 3);
        // No sensor input follows; the failure must come from the request alone.
        auth.RequestBiometricAuthentication(false);
        Host.idle(0);
        awaitNative("cppOnProcessFailedBiometricAuthentication(false)");
    }
}
