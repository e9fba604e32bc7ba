/*
 * Holds the activity handed in by setMainActivity, logging each hand-over under the class's full
 * name.
 */
package com.bralevo.platform;

import android.app.Activity;

import com.bralevo.PokerLog;

public class SystemInfo
{
    private static Activity mainActivity_;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(SystemInfo.class.getName(), "setMainActivity()");
        mainActivity_ = activity;
    }
}
