/*
 * Initialises AppsFlyer from configuration, collects the attribution data it reports, and forwards
 * that data as a JSON string to ScreenUtils. It also wraps event logging and the customer id. Two
 * static fields work together: the conversion JSON object and the Qt-started flag. The JSON is
 * passed on only when both are set, so whichever comes second (onConversionDataSuccess or
 * setQtApplicationStarted(true)) delivers it. setMainActivity must run first, because the tracking
 * methods read the stored activity's application context.
 */
package com.bralevo.analitycs;

import android.app.Activity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bralevo.PokerLog;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.xmlParser.JavaXMLParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppsFlyerHelper {

    private static final String TAG = "[AppsFlyer]";
    private static Activity m_activity = null;
    /**
     * Created on the first conversion callback that has either send flag on, then reused. Keys
     * from later callbacks are added to the same object or overwrite existing ones.
     */
    private static JSONObject m_conversionDataJSONObject;
    private static boolean m_bQtApllicationStarted = false;
    public static void setMainActivity(Activity activity) {
        PokerLog.i(TAG, "AppsFlyerHelper setMainActivity");
        m_activity = activity;

        // Returns before reading the dev key when AppsFlyer is switched off. The activity is still
        // stored above.
        if (!JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.on")) return;

        String key = JavaXMLParser.getInstance().GetXMLValueAsString("appsflyer.devkey.android");
        if (!key.isEmpty()) {
            PokerLog.i(TAG, "AppsFlyerHelper dev key is not empty");

            AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    try
                    {
                        boolean bSendDataToWeb = JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.betclic.send.params.to.web.page");
                        boolean bSendAffiliateId = JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.bet365.send.affiliate.id");
                        // Either config flag enables collection. With both flags off the object
                        // stays null and nothing is forwarded.
                        if ((bSendDataToWeb || bSendAffiliateId) && m_conversionDataJSONObject == null)
                            m_conversionDataJSONObject = new JSONObject();

                        for (String attrName : conversionData.keySet()) {

                            PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess attribute: " + attrName + " = " + conversionData.get(attrName));

                            if ((bSendDataToWeb || bSendAffiliateId))
                            {
                                // org.json's put with a null value removes the key, so null
                                // attributes end up absent from the JSON.
                                m_conversionDataJSONObject.put(attrName, conversionData.get(attrName));

                                // The type checks below only log. Every value was already stored
                                // by the put above.
                                if (conversionData.get(attrName) != null)
                                {
                                    if (conversionData.get(attrName).getClass().getSimpleName().equals("String"))
                                    {
                                        PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess string: " + conversionData.get(attrName));
                                    }
                                    else
                                    if (conversionData.get(attrName).getClass().getSimpleName().equals("Boolean"))
                                    {
                                        PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess boolean: " + conversionData.get(attrName));
                                    }
                                    else
                                    if (conversionData.get(attrName).getClass().getSimpleName().equals("Integer"))
                                    {
                                        PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess integer: " + conversionData.get(attrName));
                                    }
                                }
                            }
                        }

                        // If Qt has not started yet, the JSON is held here and
                        // setQtApplicationStarted(true) sends it later.
                        if ((bSendDataToWeb || bSendAffiliateId) && m_bQtApllicationStarted && m_conversionDataJSONObject != null)
                        {
                            ScreenUtils.getInstance().setAppsFlyerJSONData(m_conversionDataJSONObject.toString());
                            PokerLog.i(TAG, "AppsFlyerHelper onConversionDataSuccess json: " + m_conversionDataJSONObject.toString());
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    PokerLog.i(TAG, "AppsFlyerHelper error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        PokerLog.i(TAG, "AppsFlyerHelper attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    PokerLog.i(TAG, "AppsFlyerHelper error onAttributionFailure : " + errorMessage);
                }
            };

            try {
                PokerLog.i(TAG, "AppsFlyerHelper start initialization");
                // init registers the key and the conversion listener before start begins tracking
                // on the application.
                AppsFlyerLib.getInstance().init(key, conversionDataListener, m_activity.getApplicationContext());
                AppsFlyerLib.getInstance().start(m_activity.getApplication());
            } catch (Exception e) {
                PokerLog.i(TAG, "AppsFlyerHelper initialization failed");
                e.printStackTrace();
            }
        }
        else
        {
            PokerLog.i(TAG, "AppsFlyerHelper dev key is empty");
        }
    }

    /**
     * Calling with true when conversion data already exists sends it at once. Calling with false
     * only clears the flag, so later conversion callbacks keep their data until true is set again.
     */
    public static void setQtApplicationStarted(boolean bQtApplicationStarted)
    {
        m_bQtApllicationStarted = bQtApplicationStarted;
        if (m_bQtApllicationStarted && m_conversionDataJSONObject != null)
        {
            ScreenUtils.getInstance().setAppsFlyerJSONData(m_conversionDataJSONObject.toString());
            PokerLog.i(TAG, "AppsFlyerHelper setQtApplicationStarted onConversionDataSuccess json: " + m_conversionDataJSONObject.toString());
        }
    }

    public static void trackEvent(String eventName) {
        PokerLog.i(TAG, "AppsFlyerHelper trackEvent:" + eventName);

        try {
            // The empty map logs the event with no values. If m_activity is still null, the
            // resulting exception is caught and logged as a failure.
            Map<String, Object> eventValue = new HashMap<String, Object>();

            AppsFlyerLib.getInstance().logEvent(m_activity.getApplicationContext(), eventName, eventValue);
        } catch (Exception e) {
            PokerLog.i(TAG, "AppsFlyerHelper trackEvent failed: " + eventName);
            e.printStackTrace();
        }

    }

    /**
     * Only logs; no AppsFlyer call is made for screens.
     */
    public static void trackScreen(String screenName) {
        PokerLog.i(TAG, "AppsFlyerHelper trackScreen: " + screenName);
    }
    public static void trackEvent(String eventName, Map<String, String> eventParameters) {
        PokerLog.i(TAG, "AppsFlyerHelper trackEventWithParam: " + eventName);
        PokerLog.i(TAG, "AppsFlyerHelper trackEventWithParam: " + eventParameters.toString());

        try {
            Map<String, Object> eventValue = new HashMap<String, Object>();

            // Copies the String values into an Object-valued map, which is the type logEvent
            // takes.
            for (Map.Entry<String, String> entry : eventParameters.entrySet())
            {
                eventValue.put(entry.getKey(), entry.getValue());
            }

            AppsFlyerLib.getInstance().logEvent(m_activity.getApplicationContext(), eventName, eventValue);
        } catch (Exception e) {
            PokerLog.i(TAG, "AppsFlyerHelper trackEvent with param failed: " + eventName);
            e.printStackTrace();
        }
    }

    public static void setCustomerId(String customerId)
    {
        PokerLog.i(TAG, "AppsFlyerHelper setCustomerId: " + customerId);

        try {
            // Sets the AppsFlyer customer user id; any exception is logged with the id and
            // printed.
            AppsFlyerLib.getInstance().setCustomerUserId(customerId);
        } catch (Exception e) {
            PokerLog.i(TAG, "AppsFlyerHelper setCustomerId failed: " + customerId);
            e.printStackTrace();
        }
    }
}
