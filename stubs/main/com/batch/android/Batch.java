/*
 * Stand-in for the Batch push SDK (not served by a public registry): it keeps what the app hands
 * it (config, opt-out, user identifier, notification colour and icon, the last new intent) and
 * reaches no server.
 */
package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class Batch
{
    public static Config config;
    public static boolean optedOut;
    public static Activity startedActivity;
    public static Intent newIntent;

    public static void setConfig(Config config)
    {
        Batch.config = config;
    }

    public static void optOut(Context context)
    {
        optedOut = true;
    }

    public static void optIn(Context context)
    {
        optedOut = false;
    }

    public static void onStart(Activity activity)
    {
        startedActivity = activity;
    }

    public static void onNewIntent(Activity activity, Intent intent)
    {
        newIntent = intent;
    }

    public static final class Push
    {
        public static int notificationsColor;
        public static int smallIconResourceId;

        public static void setNotificationsColor(int color)
        {
            notificationsColor = color;
        }

        public static void setSmallIconResourceId(int resourceId)
        {
            smallIconResourceId = resourceId;
        }
    }

    public static final class User
    {
        public static String identifier;

        public static Editor editor()
        {
            return new Editor();
        }
    }

    /** Changes to the user's data, applied together by save(). */
    public static final class Editor
    {
        private String identifier;

        public Editor setIdentifier(String identifier)
        {
            this.identifier = identifier;
            return this;
        }

        public void save()
        {
            User.identifier = identifier;
        }
    }
}
