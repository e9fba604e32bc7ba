/*
 * Stand-in for the Qt native side (the C++ app is not built here): the Robolectric shadows in this
 * package stand for the native methods the Java code calls, and each logs its call and arguments
 * under TAG, so a run prints them and a test reads them with ShadowLog.getLogsForTag(TAG).
 */
package com.bralevo.nativeside;

import android.util.Log;

public final class NativeSide
{
    public static final String TAG = "QtNative";

    static void call(String method, Object... args)
    {
        StringBuilder line = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            line.append(i == 0 ? "" : ", ").append(args[i]);
        }
        Log.i(TAG, line.append(')').toString());
    }
}
