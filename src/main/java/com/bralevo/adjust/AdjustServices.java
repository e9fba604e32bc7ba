/*
 * Starts the Adjust SDK from the main activity using values read through JavaXMLParser, choosing
 * production or sandbox mode. It registers lifecycle callbacks that forward each activity resume
 * and pause to Adjust. Nothing is configured when the app id is null or empty, and any exception
 * during setup is printed and swallowed. The opt-out flag is applied after Adjust.onCreate, so the
 * SDK is created first and then disabled.
 */
package com.bralevo.adjust;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.LogLevel;
import com.bralevo.xmlParser.JavaXMLParser;

public class AdjustServices
{
    private static Activity m_activity = null;

    public static void setMainActivity(Activity activity)
    {
        try {
            Log.i("AdjustServices", "===== AdjustServices setMainActivity");
            m_activity = activity;
            String adjustAPPID = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.adjust.appid.android");
            // A null or empty app id skips all Adjust setup, including the lifecycle callbacks and
            // the opt-out check.
            if(adjustAPPID != null && !adjustAPPID.isEmpty()) {
                boolean production = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.production");
                AdjustConfig config = new AdjustConfig(m_activity, adjustAPPID, production ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX);
                // Sandbox mode logs verbosely, while production keeps the SDK's default log level.
                if (!production)
                {
                    config.setLogLevel(LogLevel.VERBOSE);
                }
                Adjust.onCreate(config);

                // Callbacks are registered on the Application, so they fire for every activity,
                // not only m_activity. Each successful call of setMainActivity registers another
                // set.
                if(m_activity.getApplication() != null) {
                    m_activity.getApplication().registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
                }

                // Disabling happens after onCreate, so the SDK is created with its config and then
                // switched off.
                if(JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.opt.out")) {
                    Adjust.setEnabled(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only resume and pause do work here; the other callbacks are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("AdjustServices", "===== AdjustServices onActivityResumed");
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("AdjustServices", "===== AdjustServices onActivityPaused");
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
