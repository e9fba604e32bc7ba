package com.bralevo;

import android.util.Log;

/**
 * The app's log: every line goes to logcat under the caller's tag.
 */
public class PokerLog
{
    public static void i(String tag, String message)
    {
        Log.i(tag, message);
    }

    public static void e(String tag, String message)
    {
        Log.e(tag, message);
    }

    public static void v(String tag, String message)
    {
        Log.v(tag, message);
    }
}
