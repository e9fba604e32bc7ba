/*
 * Checks the static ScreenUtils calls the native side uses, against a started PokerActivity. The
 * Config qualifiers fix the screen at 360 by 640 dp, portrait, xhdpi. Intents that ScreenUtils
 * starts are read back one by one from the activity's shadow. Each getNextStartedActivity consumes
 * the next one in order.
 */
package com.bralevo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.webkit.CookieManager;

import com.bralevo.Host;
import com.bralevo.PokerActivity;
import com.bralevo.nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** What the native side asks of ScreenUtils. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class ScreenUtilsTest
{
    private PokerActivity activity;

    @Before
    public void setUp()
    {
        Host.prepare();
        activity = Host.start();
    }

    @Test
    public void openUrlSendsMailDialsOrViews()
    {
        // A mailto URL becomes ACTION_SEND, with the recipient, cc and subject parsed out of the
        // address and query string.
        assertTrue(ScreenUtils.openUrl("mailto:support@example.com?cc=desk@example.com&subject=Help&body=Hi"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("desk@example.com", mail.getStringArrayExtra(Intent.EXTRA_CC)[0]);
        assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // tel URLs open the dialler, and web URLs a VIEW intent carrying the URL as data.
        assertTrue(ScreenUtils.openUrl("tel:+3120123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(ScreenUtils.openUrl("https://example.com/help"));
        assertEquals("https://example.com/help", shadowOf(activity).getNextStartedActivity().getDataString());

        // no app on the device handles it
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, no activity resolves the intent, so openUrl returns false
        // instead of starting it.
        assertFalse(ScreenUtils.openUrl("https://example.com/help"));
    }

    @Test
    public void measuresTheScreenInDp()
    {
        // Sizes are reported in dp to match the qualifiers. xhdpi gives density 2, so 720 px wide
        // reads back as 360 dp.
        assertEquals(640, ScreenUtils.getScreenHeight());
        assertEquals(360, ScreenUtils.getScreenWidth());
        assertEquals(360f, ScreenUtils.getDPWidth(), 0.01f);
        assertEquals(2f, ScreenUtils.getDensity(), 0f);
        // isTablet returns an int, 0 for this 360 dp portrait screen.
        assertEquals(0, ScreenUtils.isTablet());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ScreenUtils.getScreenOrientation());
    }

    @Test
    public void setsCookiesAndHandsOnTheAppsFlyerData()
    {
        ScreenUtils.setCookies("https://example.com", "session=42");
        assertEquals("session=42", CookieManager.getInstance().getCookie("https://example.com"));
        // Set through the instance and read back through the static getter, so both reach the same
        // stored value.
        ScreenUtils.getInstance().setAppsFlyerJSONData("{\"af_status\":\"Organic\"}");
        assertEquals("{\"af_status\":\"Organic\"}", ScreenUtils.getAppsFlyerJSONData());
    }

    @Test
    public void reviewFallsBackToTheNativeSideWithoutThePlayStore()
    {
        assertTrue(ScreenUtils.canOpenReviewController());
        // this device's Play Store does not take the review request
        shadowOf(activity.getApplication()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        // Once the review service cannot be bound, opening the review reports the failure so the
        // native side can fall back to Google Play.
        ScreenUtils.openReviewController();
        Host.await(NativeSide.TAG, "cppOnHandleAppReviewFailedOpenGooglePlay()");
    }
}
