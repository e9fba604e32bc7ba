/*
 * Tests QtAndroidWebViewController with id 5 on a started PokerActivity, using Robolectric's
 * ShadowWebView. The registered WebViewClient and WebChromeClient are called by hand to simulate
 * page events. The resulting native calls are compared in order against Host.nativeCalls.
 * JavaScript bridges are looked up by name and invoked by reflection.
 * ShadowQtAndroidWebViewController.vetoedUrlPrefix picks URLs the native side claims, and tearDown
 * resets it after every test.
 */
package com.bralevo.qtshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bralevo.Host;
import com.bralevo.PokerActivity;
import com.bralevo.nativeside.ShadowQtAndroidWebViewController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/** The WebView the native side shows and drives. */
@RunWith(RobolectricTestRunner.class)
public class QtAndroidWebViewControllerTest
{
    private PokerActivity activity;
    private QtAndroidWebViewController controller;
    /**
     * Taken once in setUp. After destroy, getWebView returns null, but this field still refers to
     * the destroyed view.
     */
    private WebView webView;
    private ShadowWebView shadow;

    @Before
    public void setUp()
    {
        Host.prepare();
        activity = Host.start();
        controller = new QtAndroidWebViewController(activity, 5);
        webView = controller.getWebView();
        shadow = shadowOf(webView);
    }

    @After
    public void tearDown()
    {
        // The prefix is static, so without this reset a later test would still see URLs claimed by
        // the native side.
        ShadowQtAndroidWebViewController.vetoedUrlPrefix = null;
    }

    @Test
    public void loadsAndReportsThePageToTheNativeSide()
    {
        controller.loadUrl("https://example.com/lobby", "");
        assertEquals("https://example.com/lobby", shadow.getLastLoadedUrl());
        // isLoading stays true after loadUrl until the page has finished and progress reaches 100.
        assertTrue(controller.isLoading());
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, "https://example.com/lobby", null);
        client.onPageFinished(webView, "https://example.com/lobby");
        shadow.getWebChromeClient().onProgressChanged(webView, 100);
        assertFalse(controller.isLoading());
        assertEquals(100, controller.getProgress());
        // The older onReceivedError overload is forwarded with its code, description and failing
        // URL.
        client.onReceivedError(webView, -2, "host lookup", "https://example.com/x");
        // loadUrl reports the start at once, the page's first frame again
        assertEquals(Arrays.asList("cppOnPageStarted(5, https://example.com/lobby)", "cppOnPageStarted(5, https://example.com/lobby)", "cppOnPageFinished(5, https://example.com/lobby)",
                "cppOnReceivedError(5, -2, host lookup, https://example.com/x)"), Host.nativeCalls());

        // loadHTMLData and loadData both end in loadDataWithBaseURL, so the shadow's last such
        // load shows each one.
        controller.loadHTMLData("https://example.com", "<p>hi</p>", "text/html", "UTF-8");
        assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
        controller.loadData("<p>ho</p>", "text/html", "UTF-8");
        assertEquals("<p>ho</p>", shadow.getLastLoadDataWithBaseURL().data);
        controller.loadUrl("https://example.com/login", "user=a");
        // The two data loads above add one native call each after the first four, so this start
        // sits at index 6.
        assertEquals("cppOnPageStarted(5, https://example.com/login)", Host.nativeCalls().get(6));
        // an image that fails leaves the page loading; the page's own failure is reported once
        WebResourceError refused = new WebResourceError() {
            public int getErrorCode() { return -6; }
            public CharSequence getDescription() { return "refused"; }
        };
        // A failed sub-resource is not reported and loading continues. Only the main-frame failure
        // reaches the native side.
        client.onReceivedError(webView, request("https://example.com/logo.png", false), refused);
        assertTrue(controller.isLoading());
        client.onReceivedError(webView, request("https://example.com/login", true), refused);
        assertEquals(Arrays.asList("cppOnPageStarted(5, https://example.com/login)", "cppOnReceivedError(5, -6, refused, https://example.com/login)"),
                Host.nativeCalls().subList(6, Host.nativeCalls().size()));

        // With two history entries the table page is current, so back lands on the lobby and
        // forward returns to the table.
        shadow.pushEntryToHistory("https://example.com/lobby");
        shadow.pushEntryToHistory("https://example.com/table");
        assertTrue(controller.canGoBack());
        controller.goBack();
        assertEquals("https://example.com/lobby", controller.getUrl());
        assertTrue(controller.canGoForward());
        controller.goForward();
        assertEquals("https://example.com/table", controller.getUrl());
        controller.reload();
        controller.stopLoading();
        controller.onPause();
        controller.onResume();
        // Only reload is counted; stopLoading, onPause and onResume are checked through the
        // shadow's flags.
        assertEquals(1, shadow.getReloadInvocations());
        assertTrue(shadow.wasOnPauseCalled() && shadow.wasOnResumeCalled());
        controller.destroy();
        assertTrue(shadow.wasDestroyCalled());
        assertNull(controller.getWebView());
    }

    private static WebResourceRequest request(String url, boolean mainFrame)
    {
        // getUrl answers with the parsed URL and every other method with the mainFrame flag, which
        // is what isForMainFrame is read as.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, arguments) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void pageScriptsReachTheNativeSideThroughTheirBridges() throws Exception
    {
        // Each bridge name maps to its own native callback. The accountPrivacyUpdated boolean
        // arrives wrapped in JSON, with the method name as the event.
        call("AndroidBridge", "sendMessage", "table:1");
        call("windowPost", "handleMessage", "ngm");
        call("biometricMessage", "sendBiometricMessage", "enable");
        call("bralevoHandler", "postBralevoMessage", "close");
        call("Android", "accountPrivacyUpdated", true);
        assertEquals(Arrays.asList("onPostMessageReceived(5, table:1)", "onNGMPostMessageReceived(5, ngm)",
                "onBiometricMessageReceived(5, enable)", "onBralevoMessageReceived(5, close)",
                "onAnalyticsMessageReceived(5, {\"bPrivacyAccepted\":true}, accountPrivacyUpdated)"), Host.nativeCalls());
    }

    private void call(String bridge, String method, Object argument) throws Exception
    {
        // Looks up the object registered under the bridge name and calls its one-argument method.
        // A Boolean argument looks up a primitive boolean parameter, because getMethod does not
        // unbox.
        Object object = shadow.getJavascriptInterface(bridge);
        object.getClass().getMethod(method, argument instanceof Boolean ? boolean.class : String.class).invoke(object, argument);
    }

    @Test
    public void navigationGoesToTheNativeSideThenToOtherApps()
    {
        WebViewClient client = shadow.getWebViewClient();
        ShadowQtAndroidWebViewController.vetoedUrlPrefix = "https://example.com/native";
        // A URL under the vetoed prefix is consumed without starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/native/cashier"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other schemes are handed to other apps as VIEW intents with the URL as data.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=poker"));
        assertEquals("market://details?id=poker", shadowOf(activity).getNextStartedActivity().getDataString());
        // a page's intent link opens only what a browser link may
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://open#Intent;scheme=poker;component=" + activity.getPackageName() + "/com.bralevo.Hidden;SEL;action=android.intent.action.MAIN;end"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("poker://open", opened.getDataString());
        assertTrue(opened.getComponent() == null && opened.getSelector() == null && opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Here mailto becomes SENDTO, whereas ScreenUtils.openUrl uses SEND.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+3120123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        // Plain https links are not overridden, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/lobby"));
    }

    @Test
    public void keepsCookiesOpensCustomTabsAndChecksTheScheme()
    {
        controller.setCookies("https://example.com", "token=1");
        assertEquals("token=1", CookieManager.getInstance().getCookie("https://example.com"));
        // After clearCookies, the cookie set above reads back as null.
        controller.clearCookies();
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));

        controller.openPortalCustomTab("https://example.com/portal", false);
        assertEquals("https://example.com/portal", shadowOf(activity).getNextStartedActivity().getDataString());
        controller.openPortalCustomTab("https://example.com/oauth", true);
        // With the second argument true, the tab is started for a result with request code 150.
        assertEquals(150, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        assertTrue(controller.validateOnlyOneAppHandlesScheme());
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.example.other";
        other.activityInfo.name = "Other";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("pokerapp.deeplink://validate")), other);
        assertFalse(controller.validateOnlyOneAppHandlesScheme());

        // No bitmap while the view is zero-sized; with 40 by 30 bounds, the bitmap is 40 wide.
        assertNull(controller.getScreenshot());
        webView.setRight(40);
        webView.setBottom(30);
        assertEquals(40, controller.getScreenshot().getWidth());
    }
}
