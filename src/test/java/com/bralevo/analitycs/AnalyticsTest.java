/*
 * Verifies the analytics helpers under Robolectric. Firebase and AppsFlyer tracking calls are
 * matched against captured log output, and AppsFlyer conversion data is checked to reach
 * ScreenUtils. Log checks go through awaitLog, which waits for a single log line that holds every
 * given fragment. The conversion test takes the listener registered on the AppsFlyerLib instance
 * by reflection and feeds it maps directly. It also checks that delivery depends on whether Qt has
 * started and on a send flag.
 */
package com.bralevo.analitycs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.bralevo.Host;
import com.bralevo.PokerActivity;
import com.bralevo.platform.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.Collections;

/** What the native side tracks through Firebase and AppsFlyer, and AppsFlyer's conversion data. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    /**
     * Waits until one captured message contains all fragments at once; fragments spread over
     * different lines do not count. For example, "name=deposit_done" and "amount=10" must appear
     * in the same message.
     */
    private static void awaitLog(String... parts)
    {
        Host.await(() -> ShadowLog.getLogs().stream().anyMatch(item -> {
            for (String part : parts) {
                if (!item.msg.contains(part)) {
                    return false;
                }
            }
            return true;
        }));
    }

    @Test
    public void firebaseGetsEventsScreensAndParameters()
    {
        Host.prepare();
        Host.start();

        FirebaseAnalyticsHelper.trackEvent("join_table");
        FirebaseAnalyticsHelper.trackScreen("Lobby");
        FirebaseAnalyticsHelper.trackEvent("deposit_done", Collections.singletonMap("amount", "10"));
        FirebaseAnalyticsHelper.setCustomerId("customer-1");
        // The one-argument trackEvent is expected to log a select_content event with the name as
        // item_id. The map overload logs under the event's own name, with each entry as a
        // parameter.
        awaitLog("name=select_content", "item_id=join_table");
        // trackScreen shows up as a screen_view event. The "=Lobby" fragment matches the parameter
        // value without depending on its key.
        awaitLog("name=screen_view", "=Lobby");
        awaitLog("name=deposit_done", "amount=10");
    }

    @Test
    public void appsFlyerGetsEventsAndTheCustomer()
    {
        Host.prepare();
        Host.start();
        // Debug logging is switched on so that AppsFlyer writes the sendTrackingWithEvent lines
        // awaited below.
        AppsFlyerLib.getInstance().setDebugLog(true);
        AppsFlyerHelper.trackEvent("join_table");
        AppsFlyerHelper.trackEvent("deposit_done", Collections.singletonMap("amount", "10"));
        AppsFlyerHelper.setCustomerId("customer-1");
        awaitLog("sendTrackingWithEvent: join_table");
        awaitLog("sendTrackingWithEvent: deposit_done");
        // The customer id is checked in the AppsFlyer property store rather than in a log line.
        assertEquals("customer-1", AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID));
    }

    @Test
    public void conversionDataReachesScreenUtilsWhicheverComesFirst() throws Exception
    {
        Host.prepare();
        AppsFlyerHelper.setQtApplicationStarted(false); // a new process: Qt is not up yet
        PokerActivity activity = Host.launch(null).get();
        AppsFlyerConversionListener listener = null;
        // Scans AppsFlyerLib's declared fields for one of the listener type. If several match, the
        // last one wins; if none match, listener stays null and the next call throws.
        for (Field field : AppsFlyerLib.getInstance().getClass().getDeclaredFields()) {
            if (field.getType() == AppsFlyerConversionListener.class) {
                field.setAccessible(true);
                listener = (AppsFlyerConversionListener) field.get(AppsFlyerLib.getInstance());
            }
        }

        // While Qt is not started, the data is held back from ScreenUtils. Marking Qt started on
        // the activity must then hand it over as JSON.
        listener.onConversionDataSuccess(Collections.singletonMap("af_status", "Non-organic"));
        assertFalse(ScreenUtils.getAppsFlyerJSONData().contains("Non-organic"));
        activity.setQtApplicationStarted(true);
        assertTrue(ScreenUtils.getAppsFlyerJSONData().contains("\"af_status\":\"Non-organic\""));

        // A second delivery adds its keys while the earlier af_status stays, so successive
        // conversion maps are merged.
        listener.onConversionDataSuccess(Collections.singletonMap("campaign", "winter"));
        assertTrue(ScreenUtils.getAppsFlyerJSONData().contains("\"campaign\":\"winter\""));
        assertTrue(ScreenUtils.getAppsFlyerJSONData().contains("\"af_status\":\"Non-organic\""));

        // neither send flag: the data stays with AppsFlyer
        Host.config("appsflyer.betclic.send.params.to.web.page", "false");
        // With the send flag off, media_source is not passed on, so "tv" never appears in the
        // ScreenUtils data.
        listener.onConversionDataSuccess(Collections.singletonMap("media_source", "tv"));
        assertFalse(ScreenUtils.getAppsFlyerJSONData().contains("tv"));
    }
}
