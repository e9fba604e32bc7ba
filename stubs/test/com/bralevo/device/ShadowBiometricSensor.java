/*
 * Stand-in for the device's biometric sensor behind android.hardware.biometrics.BiometricPrompt
 * (Robolectric's own shadow drops the CryptoObject that a match unlocks). It keeps the open
 * session; touch(true) answers it with a match that hands back the session's CryptoObject,
 * touch(false) with a miss, and cancelling the session answers it with ERROR_CANCELED.
 */
package com.bralevo.device;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(value = BiometricPrompt.class, minSdk = 28)
public class ShadowBiometricSensor
{
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback session;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback)
    {
        authenticate(null, cancel, executor, callback);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor,
            BiometricPrompt.AuthenticationCallback callback)
    {
        ShadowBiometricSensor.crypto = crypto;
        ShadowBiometricSensor.executor = executor;
        session = callback;
        cancel.setOnCancelListener(() -> error(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled"));
    }

    public static boolean isOpen()
    {
        return session != null;
    }

    public static void touch(boolean match)
    {
        BiometricPrompt.AuthenticationCallback callback = session;
        if (match) {
            session = null;
            executor.execute(() -> callback.onAuthenticationSucceeded(
                    new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
        } else {
            executor.execute(callback::onAuthenticationFailed);
        }
    }

    public static void error(int code, String message)
    {
        BiometricPrompt.AuthenticationCallback callback = session;
        session = null;
        if (callback != null) {
            executor.execute(() -> callback.onAuthenticationError(code, message));
        }
    }
}
