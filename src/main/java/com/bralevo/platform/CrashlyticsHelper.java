/*
 * Static setters that attach a key with a string, float or int value to the shared
 * FirebaseCrashlytics instance, so that crash reports sent afterwards carry these keys.
 */
package com.bralevo.platform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Custom keys attached to every Crashlytics crash report.
 */
public class CrashlyticsHelper
{
    public static void setString(String key, String value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setFloat(String key, float value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setInt(String key, int value)
    {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
