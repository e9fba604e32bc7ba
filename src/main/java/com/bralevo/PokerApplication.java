/*
 * Application entry point. It loads three native libraries, runs the Qt application startup, and
 * then reads configuration through JavaXMLParser to optionally set the Batch push notification
 * color. Library loading happens before super.onCreate(). Each load failure is logged and
 * swallowed, so the later loads and the startup still proceed. attachBaseContext installs MultiDex
 * right after the base context is attached.
 */
package com.bralevo;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.batch.android.Batch;
import com.bralevo.xmlParser.JavaXMLParser;

import org.qtproject.qt5.android.bindings.QtApplication;

public class PokerApplication extends QtApplication
{
    /**
     * Catches Throwable rather than Exception because System.loadLibrary reports a missing or
     * incompatible library with UnsatisfiedLinkError, which is an Error. The failure is only
     * logged.
     */
    private void loadLibStandart(String libName)
    {
        try
        {
            Log.i("loadLibStandart", "try load lib: " + libName);
            System.loadLibrary(libName);
        }
        catch (Throwable e)
        {
            Log.e("loadLibStandart", "initializing failed: " + e.getMessage());
        }
    }

    @Override
    public void onCreate()
    {
        Log.i("PokerApplication", "ARCH: " + System.getProperty("os.arch"));
        // The three loads run in this order and all complete before super.onCreate() starts the Qt
        // side.
        loadLibStandart("ssl_1_1");
        loadLibStandart("crypto_1_1");
        loadLibStandart("gnustl_shared");

        super.onCreate();
        try {
            // The parser is initialised with the application context before any value is read from
            // it.
            JavaXMLParser.getInstance().init(getApplicationContext());
            if(JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on")) {
                // Runs only when push is on. A color string that Color.parseColor cannot parse
                // throws IllegalArgumentException, and the catch below prints it without stopping
                // startup.
                Batch.Push.setNotificationsColor(Color.parseColor(JavaXMLParser.getInstance().GetXMLValueAsString("mobile.ui.color.notification.icon")));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because MultiDex needs the attached base context.
        MultiDex.install(this);
    }
}
