/*
 * Stores one credential string encrypted with an AES key held in the Android key store, where each
 * use of the key needs a successful biometric prompt, and reports prompt outcomes to native code.
 * SaveCredentialsToSecureStorage and RequestBiometricAuthentication set the shared mode flag
 * m_bActivateBiometric. BiometricAuthenticate then runs on the UI thread, sets up a cipher for
 * encryption or decryption and shows the prompt with that cipher attached. The prompt callback
 * uses the unlocked cipher either to encrypt the pending credential and save it with its IV, or to
 * decrypt the saved credential with the saved IV. Prompt results leave only through the native
 * callbacks, so callers must wait for one of them.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.bralevo.PokerLog;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Needs an activity that is really a FragmentActivity, because the constructor casts it and
 * BiometricPrompt needs a fragment host.
 */
public class AndroidBiometricAuth {

    /**
     * Counts failed matches in the current prompt; RequestBiometricAuthentication resets it and
     * onAuthenticationFailed compares it with 3.
     */
    private int m_iFingerprintAttemps = 0;

    private final FragmentActivity m_activity;

    /**
     * Private preference file holding two Base64 strings: "credentials" (the ciphertext, or an
     * unencrypted empty value) and "decryption" (the CBC IV saved at encryption time, which
     * decryption needs).
     */
    private final SharedPreferences m_credentialsPreferences;

    /**
     * Built once with a single-thread executor, so every callback below runs on that worker thread
     * rather than the UI thread, and the native callbacks are invoked from it.
     */
    private final BiometricPrompt m_biometricPrompt;

    // This is a name for an encryption key stored in KeyStore.
    private String KEY_NAME = "poker_app_secret_key_name";

    /**
     * Read only when a new key is generated; changing it has no effect on a key already in the key
     * store.
     */
    int VALIDITY_DURATION = -1; // -1: authentication required for every use of the key

    /**
     * Mode of the pending prompt: true encrypts and saves m_sBiometricData, false decrypts the
     * stored credentials. BiometricAuthenticate and the callbacks both read it, so changing it
     * while a prompt is open makes the callback take a branch that does not match how the cipher
     * was set up.
     */
    private boolean m_bActivateBiometric = false;

    /**
     * Plain credential waiting to be encrypted once the activation prompt succeeds; it keeps its
     * value afterwards.
     */
    private String m_sBiometricData = "";


    public AndroidBiometricAuth(Activity activity) {

        m_activity = (FragmentActivity)activity;

        m_credentialsPreferences = m_activity.getSharedPreferences("fingerprint_settings", Context.MODE_PRIVATE);

        ExecutorService executor = Executors.newSingleThreadExecutor();

        m_biometricPrompt = new BiometricPrompt(m_activity, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);

                PokerLog.v("===== Android Biometric: ", "onAuthenticationError: " + errorCode);
                // The negative button and a user dismissal are both reported as a cancel; every
                // other error, including no enrolled biometrics, is reported as a failure along
                // with the current mode.
                if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                    PokerLog.i("===== Android Biometric: ", "onNegativeButtonClicked");

                    cppOnProcessCancelBiometricAuthentication();
                }
                else if (errorCode == BiometricPrompt.ERROR_USER_CANCELED) {
                    PokerLog.i("===== Android Biometric: ", "onUserCancelled");

                    cppOnProcessCancelBiometricAuthentication();
                }
                else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
                    PokerLog.i("===== Android Biometric: ", "onErrorNoBiometrics");

                    cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);

                }
                else {
                    PokerLog.i("===== Android Biometric: ", "onAuthenticationError common");

                    cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
                }

            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                PokerLog.i("===== Android Biometric: ", "onAuthenticationSucceeded");

                // Decrypt mode: BiometricAuthenticate set up the cipher with DECRYPT_MODE and the
                // stored IV.
                if (!m_bActivateBiometric) {
                    try {
                        // get credentials (encrypted)
                        String encrytedCredentials = m_credentialsPreferences.getString("credentials", "");

                        // decrypt credentials

                        byte[] encryptedInfo = Base64.decode(encrytedCredentials.getBytes("UTF-8"), Base64.DEFAULT);

                        // A missing or empty stored value decodes to zero bytes and is reported as
                        // a failure without using the cipher; the empty value that
                        // SaveCredentialsToSecureStorage writes for empty input ends up here too.
                        if (new String(encryptedInfo, "UTF-8").length() > 0) {
                            Cipher cipher = result.getCryptoObject().getCipher();

                            // If the key or IV does not match the stored ciphertext, doFinal
                            // throws (for example a padding error), and the catch below turns that
                            // into a failure callback.
                            byte[] decryption = cipher.doFinal(encryptedInfo);

                            String userCredentials = new String(decryption, "UTF-8");

                            // send credentials to cpp side

                            cppOnProcessBiometricAuthentication(userCredentials);
                        }
                        else {
                            cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
                    }
                }
                else {
                    // save credentials
                    try {
                        SharedPreferences.Editor editor = m_credentialsPreferences.edit();
                        // Encrypt mode: the cipher was set up with ENCRYPT_MODE and no IV, so the
                        // key store picked a fresh IV that has to be saved for later decryption.
                        if (m_sBiometricData != null && !m_sBiometricData.isEmpty()) {
                            // encrypt credentials
                            editor.putString("credentials", Base64.encodeToString(result.getCryptoObject().getCipher().doFinal(m_sBiometricData.getBytes("UTF-8")), Base64.DEFAULT));
                        }

                        // The IV is read after doFinal and saved under "decryption" even when no
                        // credential was encrypted; in that case the stored IV changes while the
                        // old ciphertext stays.
                        String encryptionIv = Base64.encodeToString(result.getCryptoObject().getCipher().getIV(), Base64.DEFAULT);

                        editor.putString("decryption", encryptionIv);

                        editor.apply();

                        // Activation counts as successful only when both an IV and a non-empty
                        // credential were present; an exception in this block is only printed, and
                        // no activation callback is sent.
                        if ((encryptionIv != null && !encryptionIv.isEmpty()) && (m_sBiometricData != null && !m_sBiometricData.isEmpty()))
                            cppOnProcessActivateBiometric(true);
                        else
                            cppOnProcessActivateBiometric(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();

                PokerLog.i("===== Android Biometric: ", "onAuthenticationFailed");

                m_iFingerprintAttemps++;

                // Each non-matching finger is counted while the prompt stays open; only the third
                // miss (exactly 3) reports a failure, so a fourth or fifth miss sends nothing
                // more.
                if (m_iFingerprintAttemps == 3) {
                    PokerLog.i("===== Android Biometric: ", "onAuthenticationFailed 3 attempts");

                    cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
                }
            }
        });
    }

    //
    // device has Fingerprint hardware and at least one finger is enrolled
    //

    public boolean GetDeviceBiometricEnabled() {

        // Returns true only on API 23 or newer, with the fingerprint system feature present and at
        // least one fingerprint enrolled; any exception gives false.
        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return false;
            }

            if (!m_activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                return false;
            }

            // Checks whether at least one fingerprint is enrolled on the device
            return FingerprintManagerCompat.from(m_activity).hasEnrolledFingerprints();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public boolean SaveCredentialsToSecureStorage(String credentials) {
        // Non-empty input only starts the activation prompt, and the method returns false at once;
        // the outcome arrives later through cppOnProcessActivateBiometric or a failure callback.
        if (credentials != null && !credentials.isEmpty()) {

            m_sBiometricData = credentials;

            // android biometric authentication (encrypted)

            RequestBiometricAuthentication(true);
        } else {
            try {
                SharedPreferences.Editor editor = m_credentialsPreferences.edit();
                // store empty credentials (not encrypted)
                editor.putString("credentials", Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.DEFAULT));
                editor.apply();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    // android biometric authentication dialog

    public void RequestBiometricAuthentication(final boolean bActivate) {

        PokerLog.i("===== Android Biometric: ", "Request biometric");

        // Both fields are set on the calling thread before the post, so the prompt built on the UI
        // thread sees the new mode and a failure count of zero.
        m_bActivateBiometric = bActivate;

        m_iFingerprintAttemps = 0;

        m_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                BiometricAuthenticate();
            }
        });

    }

    // android biometric authentication dialog

    public void BiometricAuthenticate() {

        PokerLog.i("===== Android Biometric: ", "Request biometric on UiThread");

        Resources res = m_activity.getResources();

        // Strings are looked up by resource name at run time; in encrypt mode the activation title
        // replaces the normal title.
        String promptTitle = res.getString(res.getIdentifier("biometric_title", "string", m_activity.getPackageName()));

        String promptNegativeButton = res.getString(res.getIdentifier("biometric_negative_button", "string", m_activity.getPackageName()));

        if (m_bActivateBiometric)
            promptTitle = res.getString(res.getIdentifier("biometric_activate_title", "string", m_activity.getPackageName()));

        // BiometricPrompt needs negative button text when device-credential fallback is not
        // allowed, so build() would throw without setNegativeButtonText.
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(promptTitle)
                .setSubtitle("")
                .setDescription("")
                .setNegativeButtonText(promptNegativeButton)
                .build();

        // get or generate key for secure credentials encryption/decryption

        Cipher cipher = getCipher();

        // getCipher and getSecretKey both return null on failure; init then throws inside the try,
        // no prompt is shown and the failure goes to native code.
        SecretKey secretKey = getSecretKey();

        try {
            if (m_bActivateBiometric) {
                // Encrypt mode passes no IV and lets the cipher create one; decrypt mode must use
                // the IV saved at encryption, or CBC decryption gives wrong data or throws.
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            else {
                byte[] encryptionIv = Base64.decode(m_credentialsPreferences.getString("decryption", "").getBytes("UTF-8"), Base64.DEFAULT);

                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(encryptionIv));
            }

            if (m_biometricPrompt != null) {
                // The CryptoObject binds the prompt to this cipher; because the key needs
                // authentication for every use, doFinal in the callback works only after this
                // prompt succeeds.
                m_biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
            }
        }
        catch (KeyPermanentlyInvalidatedException exc) {
            // if user remove all fingerprints from the device, secure key should be generated again

            KeyStore keyStore;
            // Reached when init finds the key invalidated. Deleting the alias makes getSecretKey
            // create a new key on the retry. Credentials encrypted with the old key cannot be
            // decrypted by the new one, so a decrypt retry still fails at doFinal. If the deletion
            // throws, nothing is reported to native code.
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if (keyStore != null) {
                    keyStore.deleteEntry(KEY_NAME);

                    BiometricAuthenticate();
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (Exception e) {
            e.printStackTrace();

            cppOnProcessFailedBiometricAuthentication(m_bActivateBiometric);
        }
    }

    /**
     * Dismisses the prompt from the UI thread; any resulting outcome arrives through the callbacks
     * set up in the constructor.
     */
    public void CancelBiometricAuthentication() {

        PokerLog.i("===== Android Biometric: ", "Cancel biometric");

        m_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                PokerLog.i("===== Android Biometric: ", "Cancel biometric on UiThread");

                if (m_biometricPrompt != null)
                    m_biometricPrompt.cancelAuthentication();
            }
        });

    }

    // cpp callbacks

    private native void cppOnProcessActivateBiometric(boolean bSuccess);

    /**
     * Receives the mode that was active, so native code can tell a failed activation from a failed
     * decryption.
     */
    private native void cppOnProcessFailedBiometricAuthentication(boolean bActivate);

    private native void cppOnProcessBiometricAuthentication(String credentials);

    private native void cppOnProcessCancelBiometricAuthentication();

    // provide an encryption key

    private SecretKey generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) {
        try {
            // The AES key is created inside the Android key store, so its key material stays
            // there; any failure returns null.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(keyGenParameterSpec);
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Get an existing secret key from keyStore or create a new one:

    private SecretKey getSecretKey() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null);

            // Key store entries use a null password; a missing alias returns null, which leads to
            // key generation below.
            SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);

            if (key != null) {
                return key;
            } else {
                // Block mode and padding must match the transformation in getCipher, because key
                // store keys refuse modes and paddings they were not authorized for.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .setUserAuthenticationValidityDurationSeconds(VALIDITY_DURATION)
                        .build();

                return generateSecretKey(keyGenParameterSpec);
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException | UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        return null;
    }

    private Cipher getCipher() {
        try {
            // Creates a new, uninitialised AES/CBC/PKCS7Padding cipher on each call, so every
            // prompt gets its own cipher for its CryptoObject.
            return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

        return null;
    }
}
