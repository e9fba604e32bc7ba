/*
 * Passes the main activity and the Qt-started flag on to the Firebase and AppsFlyer helpers,
 * keeping its own reference to the activity. setMainActivity hands the activity to Firebase first
 * and then to AppsFlyer. onNewIntent only logs.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.content.Intent;

import com.bralevo.PokerLog;

public class Analytics
{
    private final static String TAG = "Analytics";
    private static Activity activity_;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "setActivity()");
        activity_ = activity;
        FirebaseAnalyticsHelper.setMainActivity(activity_);
        AppsFlyerHelper.setMainActivity(activity_);
    }

    public static void setQtApplicationStarted(boolean bStarted)
    {
        AppsFlyerHelper.setQtApplicationStarted(bStarted);
    }

    public static void onResume(Activity activity)
    {

    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        PokerLog.i(TAG, "onNewIntent()");
    }
}
