/*
 * Wraps Firebase Analytics for plain events, parameterised events and screen views, and sets the
 * Crashlytics user id. The FirebaseAnalytics instance is obtained in setMainActivity, so the
 * tracking methods depend on it having run. Before that the field is null, and the resulting
 * exception is caught and printed. Each method logs through PokerLog and then swallows exceptions
 * from the Firebase call.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bralevo.PokerLog;

import java.util.Map;

public class FirebaseAnalyticsHelper
{
    private final static String TAG = "FirebaseAnalyticsHelper";
    private static Activity mActivity = null;
    /**
     * Set only by setMainActivity and shared by all the tracking methods.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.setActivity()");
        mActivity = activity;
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);
    }
    /**
     * Sends the name as a SELECT_CONTENT event, using it as both ITEM_ID and ITEM_NAME with a
     * content type of "string". For example, "lobby" becomes SELECT_CONTENT with both item fields
     * set to "lobby".
     */
    public static void trackEvent(String eventName) {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackEvent() " + eventName);
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, eventName);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "string");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackScreen(String screenName) {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackScreen() " + screenName);
        try {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
            // Screens are logged as SCREEN_VIEW events with the name in the SCREEN_NAME parameter.
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the one-argument overload, the given name becomes the Firebase event name itself, and
     * each map entry becomes a string parameter.
     */
    public static void trackEvent(String eventName, Map<String, String> eventParameters) {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackEventWithParam() " + eventName);
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.trackEventWithParam() " + eventParameters.toString());

        try {
            Bundle eventValue = new Bundle();
            for (Map.Entry<String, String> entry : eventParameters.entrySet())
                eventValue.putString(entry.getKey(), entry.getValue());
            mFirebaseAnalytics.logEvent(eventName, eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setCustomerId(String customerId)
    {
        PokerLog.i(TAG, "FirebaseAnalyticsHelper.setCustomerId() " + customerId);
        try {
            // The id goes to Crashlytics as its user id; it is not set on FirebaseAnalytics.
            FirebaseCrashlytics.getInstance().setUserId(customerId);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
