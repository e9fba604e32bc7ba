/*
 * Gives native code access to Android device services: vibration, device identifiers, the push
 * messaging token, the advertising ID and the on/off and identity settings of several analytics
 * and messaging SDKs. Most methods work synchronously and log and swallow their exceptions. The
 * push token and advertising ID are fetched asynchronously and delivered later through the two
 * native callbacks. The activity passed to the constructor supplies the system services and
 * application context for every method.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.batch.android.Batch;
import com.emarsys.Emarsys;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bralevo.PokerLog;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class AndroidNative {

    private Vibrator m_vibrator;

    private final Activity m_activity;

    public AndroidNative(Activity activity) {

        PokerLog.i("===== AndroidNative", "AndroidNative");

        m_activity = activity;

        // Both branches get the vibrator the same way; only the log text differs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            m_vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);

            PokerLog.i("===== AndroidNative", ">= Build.VERSION_CODES.M");
        }
        else {

            m_vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);

            PokerLog.i("===== AndroidNative", "< Build.VERSION_CODES.M");
        }
    }

    public void StartVibration() {

        if (m_vibrator.hasVibrator()) {
            PokerLog.i("===== Android Vibration", "hasVibrator");

            // A 500 ms one-shot at the default amplitude on API 26 and newer; older versions use
            // the deprecated duration-only overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                m_vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                PokerLog.i("===== Android Vibration Started", ">= Build.VERSION_CODES.O");
            }
            else {
                m_vibrator.vibrate(500);
                PokerLog.i("===== Android Vibration Started", "< Build.VERSION_CODES.O");
            }
        }
        else {
            PokerLog.i("===== Android Vibration", "No vibrator");
        }
    }


    public String getSerialNumber() {
        // Tries hidden system properties through reflection in a fixed order, then Build.SERIAL,
        // and stops at the first non-empty value. SystemProperties.get returns an empty string for
        // an unset key, which is what moves the search on. Because get is static, the Class object
        // passed as receiver is ignored. Any reflection or invocation error ends in the catch and
        // returns null.
        String serialNumber = null;
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class);

            serialNumber = (String) get.invoke(systemProperties, "gsm.sn1");
            if (serialNumber.equals(""))
                serialNumber = (String) get.invoke(systemProperties, "ril.serialnumber");

            if (serialNumber.equals(""))
                serialNumber = (String) get.invoke(systemProperties, "ro.serialno");

            if (serialNumber.equals(""))
                serialNumber = (String) get.invoke(systemProperties, "sys.serialnumber");

            if (serialNumber.equals(""))
                serialNumber = Build.SERIAL;

            // If None of the methods above worked
            if (serialNumber.equals(""))
                serialNumber = null;
        } catch (Exception e) {
            e.printStackTrace();
            serialNumber = null;
        }

        return serialNumber;
    }

    public String getUUIDNumber() {
        // Makes a new random version 4 UUID on every call, so the value does not identify the
        // device from one call to the next.
        return UUID.randomUUID().toString();
    }

    public void RequestFirebaseToken() {

        try {
            // The listener runs later, when the task completes; a failed task is only logged, so
            // native code receives no callback on failure.
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (!task.isSuccessful()) {
                        PokerLog.i("===== Android FCM registration", "token failed");

                        return;
                    }

                    // Get new FCM registration token

                    String token = task.getResult();

                    PokerLog.i("===== Android FCM registration is", token);

                    cppOnProcessFirebaseToken(token);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            PokerLog.i("===== Android FCM registration", "exception");
        }
    }

    public void RequestAdvertisingInfo () {

        // getAdvertisingIdInfo blocks and must not be called on the main thread, so it runs on a
        // new thread; the native callback is therefore invoked from that background thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = null;
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_activity.getApplicationContext());
                } catch (GooglePlayServicesNotAvailableException e) {
                    PokerLog.i("===== Android AdvertisingInfo", "GooglePlayServicesNotAvailableException");

                    e.printStackTrace();

                } catch (GooglePlayServicesRepairableException e) {
                    PokerLog.i("===== Android AdvertisingInfo", "GooglePlayServicesRepairableException");

                    e.printStackTrace();
                } catch (IOException e) {
                    PokerLog.i("===== Android AdvertisingInfo", "IOException");

                    e.printStackTrace();
                }
                // If a fetch error left adInfo null, getId throws NullPointerException; that is
                // caught here, so no callback is sent.
                try {
                    id = adInfo.getId();

                    PokerLog.i("===== Android AdvertisingInfo id is", id);

                    cppOnProcessAdvertisingId(id);
                } catch (NullPointerException e) {
                    PokerLog.i("===== Android AdvertisingInfo", "NullPointerException");

                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void SetEmarsysContactFieldValue (String contactField) {

        try {
            Log.i("===== AndroidNative emarsys contact field is", contactField);

            Emarsys.setContact(contactField);
        } catch (Exception e) {
            Log.i("===== AndroidNative emarsys contact field", "Exception");

            e.printStackTrace();
        }
    }

    public void SetBatchUserID (String userID) {

        try {
            Log.i("===== AndroidNative batch username is", String.valueOf(userID));

            // A null or empty value clears the stored identifier instead of setting an empty one.
            if (userID != null && !userID.isEmpty()) {
                Log.i("===== AndroidNative batch username", "Set");

                Batch.User.editor().setIdentifier(userID).save();
            }
            else {
                Log.i("===== AndroidNative batch username", "Reset");

                Batch.User.editor().setIdentifier(null).save();
            }
        } catch (Exception e) {
            Log.i("===== AndroidNative batch username", "Exception");

            e.printStackTrace();
        }
    }

    public void SetAdjustEnabled (boolean enabled) {

        // Exceptions are only logged, so the caller gets no sign of whether the setting took
        // effect.
        try {
            Log.i("===== AndroidNative adjust enabled is", enabled ? "true" : "false");

            Adjust.setEnabled(enabled);
        } catch (Exception e) {
            Log.i("===== AndroidNative adjust enabled", "Exception");

            e.printStackTrace();
        }
    }

    public void SetBatchEnabled (boolean enabled) {

        try {
            Log.i("===== AndroidNative batch enabled is", enabled ? "true" : "false");

            // Opting in is followed by onStart with the current activity; opting out needs only
            // the application context.
            if (enabled) {
                Batch.optIn(m_activity.getApplicationContext());
                Batch.onStart(m_activity);
            }
            else {
                Batch.optOut(m_activity.getApplicationContext());
            }
        } catch (Exception e) {
            Log.i("===== AndroidNative batch enabled", "Exception");

            e.printStackTrace();
        }
    }

    // cpp callbacks

    private native void cppOnProcessFirebaseToken(String token);

    /**
     * Called from the background thread started in RequestAdvertisingInfo, not from the UI thread.
     */
    private native void cppOnProcessAdvertisingId(String id);
}
