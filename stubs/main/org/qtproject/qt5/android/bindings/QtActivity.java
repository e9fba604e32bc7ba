/*
 * Stand-in for Qt 5's Android bindings (the Qt host program is not rebuilt here): the activity
 * base class that PokerActivity extends. No Qt runtime or delegate runs behind it.
 */
package org.qtproject.qt5.android.bindings;

import android.content.res.Configuration;

import androidx.fragment.app.FragmentActivity;

public class QtActivity extends FragmentActivity
{
    /** Qt's own splash handling; PokerActivity overrides it with its splash window. */
    public void hideSplashScreen()
    {
    }

    /** Qt's way to reach Activity.onConfigurationChanged past its own override. */
    public void super_onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
}
