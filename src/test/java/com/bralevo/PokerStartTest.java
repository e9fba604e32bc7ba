package com.bralevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.bralevo.poker.sn.bet365nl.R;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.xmlParser.JavaXMLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;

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
        // Android has created the application, which has read the shipped config
        assertTrue(RuntimeEnvironment.getApplication() instanceof PokerApplication);
        assertEquals("pokerapp.deeplink", JavaXMLParser.getInstance().GetXMLValueAsString("mobile.deeplink.scheme"));
        Host.prepare();
        ActivityController<PokerActivity> controller = Robolectric.buildActivity(PokerActivity.class).create().start();
        PokerActivity activity = controller.get();

        // the splash window is added before the activity's own window
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        View splash = windowManager.getViews().get(0);
        assertNotSame(activity.getWindow().getDecorView(), splash);
        assertEquals(activity.getString(R.string.app_name), ((TextView) ((ViewGroup) splash).getChildAt(0)).getText().toString());

        // Qt comes up while the activity starts; the native side hears of the resume
        activity.setQtApplicationStarted(true);
        activity.setQtNativeModuleInitialized(true);
        controller.postCreate(null).resume().visible();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        assertEquals(Arrays.asList("onNativeOnResume()"), Host.nativeCalls());

        ScreenUtils.hideSplashScreen();
        Host.idle(999);
        assertTrue(windowManager.getViews().contains(splash));
        Host.idle(1);
        assertFalse(windowManager.getViews().contains(splash));
    }
}
