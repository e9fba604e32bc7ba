package com.bralevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.Lifecycle;

import com.bralevo.platform.ScreenUtils;
import com.bralevo.xmlParser.JavaXMLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The start: Android starts PokerApplication and PokerActivity with the shipped config, the native
 * side comes up. `mvn -B -q test -Dtest=PokerStartTest` runs it with the app's log on the console.
 */
@RunWith(RobolectricTestRunner.class)
public class PokerStartTest
{
    @Test
    public void startsWithSplashUntilTheNativeSideHidesIt()
    {
        ShadowLog.stream = System.out;
        assertTrue(RuntimeEnvironment.getApplication() instanceof PokerApplication);
        Host.prepare();
        PokerActivity activity = Host.launch(null).get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals("pokerapp.deeplink", JavaXMLParser.getInstance().GetXMLValueAsString("mobile.deeplink.scheme"));

        // the splash window is added before the activity's own window
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        View splash = windowManager.getViews().get(0);
        assertNotSame(activity.getWindow().getDecorView(), splash);
        assertTrue(splash.findViewById(android.R.id.content) == null && splash.getParent() != null);

        activity.setQtApplicationStarted(true);
        activity.setQtNativeModuleInitialized(true);
        ScreenUtils.hideSplashScreen();
        Host.idle(999);
        assertTrue(windowManager.getViews().contains(splash));
        Host.idle(1);
        assertFalse(windowManager.getViews().contains(splash));
    }
}
