/*
 * Wraps an Android WebView for a native owner identified by a numeric id, creating and driving the
 * view on the activity's UI thread. Public methods called from other threads either post work to
 * the UI thread and return at once, or post it and wait briefly on a semaphore to read back a
 * result. The nested WebViewClient and WebChromeClient turn page events into native callbacks, and
 * each URL goes to the native side first so it can claim the navigation. Volatile loading state,
 * progress and a frame counter are shared by those callbacks and the load methods so that each
 * load reports one start and one finish. Page scripts reach native code through one JavaScript
 * bridge class registered under several global names.
 */
package com.bralevo.qtshare;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.browser.customtabs.CustomTabsIntent;

import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLNode;
import com.bralevo.xmlParser.JavaXMLParser;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class QtAndroidWebViewController {
    private static final String TAG = "QtAndroidWebViewController";
    /**
     * The activity whose UI thread runs every WebView call; it also starts intents, custom tabs
     * and the file chooser.
     */
    private final Activity m_activity;
    /**
     * Opaque handle of the native counterpart, passed unchanged as the first argument of every
     * native callback so the native side can route the event to the right owner.
     */
    private final long m_id;
    /**
     * Worked out once in the constructor. It feeds both the geolocation setting and the answer to
     * page geolocation prompts, so a permission granted later is not seen by this instance.
     */
    private boolean m_hasLocationPermission;
    /**
     * Written on the UI thread and set back to null by destroy(). Every posted runnable checks it
     * first, so calls made after destruction do nothing.
     */
    private WebView m_webView = null;

    /**
     * Loading states, in the usual order of a load: STARTED is set by the load methods, LOADING by
     * the first onPageStarted, FINISHED by onPageFinished, and INIT again after a main-frame
     * error.
     */
    final private int INIT_STATE     = 0;
    final private int STARTED_STATE  = 1;
    final private int LOADING_STATE  = 2;
    final private int FINISHED_STATE = 3;

    /**
     * Request code passed to startActivityForResult for authentication custom tabs, so the
     * activity's result handler can pick out their result.
     */
    final private int CUSTOM_TAB_INTENT_REQUEST_CODE = 150;
    
    /**
     * Written by the WebView callbacks on the UI thread and by the load methods on the caller's
     * thread, and read by isLoading(); volatile makes each write visible across those threads.
     */
    volatile private int m_loadingState = INIT_STATE;
    /**
     * Last value from onProgressChanged, from 0 to 100. A finish is reported only once this
     * reaches 100.
     */
    volatile private int m_progress = 0;
    // Counts onPageStarted calls so that only the first one of a load is reported.
    volatile private int m_frameCount = 0;
    /**
     * Reflective handles found in the constructor. Each stays null when the lookup fails or the
     * platform version is too low, and the methods that use them then return without doing
     * anything.
     */
    private Method m_webViewOnResume = null;
    private Method m_webViewOnPause = null;
    private Method m_webSettingsSetDisplayZoomControls = null;
    private Method m_webViewEvaluateJavascript = null;

    /**
     * Milliseconds the getters wait for the UI thread. When time runs out they return their preset
     * default instead of the real value.
     */
    final private long BLOCKING_TIMEOUT = 250;

    /**
     * Handles browser-level events: file picking, progress, geolocation prompts and requests for
     * new windows.
     */
    private class QtAndroidWebChromeClient extends WebChromeClient
    {
        /**
         * Hands the file request to the activity, which must later deliver the chosen URIs (or
         * null) through filePathCallback. Returning true tells the WebView that the callback is
         * now owned by the app.
         */
        @Override
        public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams)
        {
            PokerLog.i("=== " + TAG, "onShowFileChooser");
            boolean captureCamera = false;

            try {
                if (fileChooserParams != null) {
                    captureCamera = fileChooserParams.isCaptureEnabled();
                    PokerLog.i("=== " + TAG + " file chooser captured enabled", captureCamera ? "true" : "false");

                    if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.android.file.chooser.enable.options")) {
                        String[] acceptTypes = fileChooserParams.getAcceptTypes();
                        boolean acceptTypeImageFound = false;
                        for(String acceptType : acceptTypes) {
                            PokerLog.i("=== " + TAG + " file chooser accept type", acceptType);
                            if (acceptType.contains("image")) {
                                acceptTypeImageFound = true;
                                break;
                            }
                        }
                        PokerLog.i("=== " + TAG + " file chooser accept type contain image", acceptTypeImageFound ? "true" : "false");

                        captureCamera = fileChooserParams.isCaptureEnabled() || acceptTypeImageFound;
                    }
                }

                ((PokerActivity)m_activity).processShowFileChooser(filePathCallback, captureCamera);
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On any failure the default chooser behaviour is used, so the callback is not
                // left held by the activity.
                return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
            }
        }

        /**
         * Finishes the load in the case where onPageFinished arrived before progress reached 100.
         * Whichever of the two events comes second reports the finish, and it resets the frame
         * counter for the next load.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            m_progress = newProgress;
            if (m_loadingState == FINISHED_STATE && m_progress == 100)
            {
                m_frameCount = 0;
                PokerLog.v("=== Android onProgressChanged: ", "onPageFinished");
                cppOnPageFinished(m_id, view.getUrl());
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            super.onReceivedIcon(view, icon);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }


        /**
         * The final false asks the WebView not to remember the answer, so each origin is checked
         * against the current flag every time.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Grant geolocation only if the app itself holds the location permission
            callback.invoke(origin, m_hasLocationPermission, false);
        }

        /**
         * Handles window.open and target=_blank links. A URL taken from the focused link goes to
         * the native side or to an external app; without one, a child WebView is created and
         * handed back through the transport message.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
        {
            // requestFocusNodeHref fills the message's data bundle with the focused anchor's
            // attributes, including "url". The bundle is empty when no link has focus, for example
            // when a script opened the window.
            Message m = view.getHandler().obtainMessage();
            view.requestFocusNodeHref(m);
            String url = m.getData().getString("url");

            if (url != null && !url.isEmpty())
            {
                PokerLog.i("=== QtAndroidWebViewController onCreateWindow url is: ", url);
                // The native side gets the first chance at the URL. A true return means it has
                // handled it, and no window or external app is opened.
                if (onNavigationRequest(m_id, url))
                {
                    PokerLog.i("=== QtAndroidWebViewController onCreateWindow navigation request url is: ", url);
                    return true;
                }

                // Any URL the native side declines is opened in whichever app handles ACTION_VIEW,
                // not inside this WebView.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                view.getContext().startActivity(intent);
                PokerLog.i("=== QtAndroidWebViewController onCreateWindow action view url is: ", url);
                return true;
            }

            if(resultMsg != null) {
                try{
                    PokerLog.i("=== QtAndroidWebViewController onCreateWindow", "resultMsg 1");
                    // No URL is known, so a new WebView is created as a child of the current view
                    // and passed back through WebViewTransport. Sending resultMsg tells the opener
                    // which view will load the new window.
                    WebView newWV = new WebView(m_activity);
                    PokerLog.i("=== QtAndroidWebViewController onCreateWindow", "resultMsg 2");
                    view.addView(newWV);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    if (transport != null) {
                        PokerLog.i("=== QtAndroidWebViewController onCreateWindow", "resultMsg 3");
                        transport.setWebView(newWV);
                        resultMsg.sendToTarget();
                        return true;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            // Reached when there is no result message, no transport or an error occurs. The base
            // implementation declines to create the window.
            return super.onCreateWindow(view, dialog, userGesture, resultMsg);
        }
    }

    /**
     * Decides which URLs are kept inside the WebView, tracks page start and finish, and reports
     * errors to the native side.
     */
    private class QtAndroidWebViewClient extends WebViewClient
    {
        /**
         * String form, used by older platform versions. Checks in order: native claim, configured
         * intent prefixes, mailto:, tel:. Returning false lets the WebView load the URL itself,
         * and it keeps the same rules as the request-based overload below.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            PokerLog.i("=== QtAndroidWebViewController url is: " , url);

            if (onNavigationRequest(m_id, url))
                return true;

            try
            {
                // The configured list gives URL prefixes, such as a scheme, that are to be opened
                // as Android intent URIs. Empty or null entries are skipped, and the first prefix
                // that matches wins.
                ArrayList<JavaXMLNode> nodes = JavaXMLParser.getInstance().GetXMLValueAsList("mobile.webview.supportedIntents");
                for (int i = 0; i < nodes.size(); i++)
                {
                    String sWebViewIntent = nodes.get(i).m_sValue;
                    if (sWebViewIntent != null && !sWebViewIntent.isEmpty())
                    {
                        if (url.startsWith(sWebViewIntent))
                        {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            // A page may open only what a browser link may: no set component or selector.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.getContext().startActivity(intent);
                            return true;
                        }
                    }
                }

                // Mail links open a compose screen with ACTION_SENDTO, and tel: links open the
                // dialer with ACTION_DIAL rather than placing a call.
                if (url.startsWith("mailto:"))
                {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }

                if (url.startsWith("tel:"))
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }

        /**
         * Request-based form used by newer platform versions. It must apply the same rules as the
         * string overload above, because which of the two runs depends on the device.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            String url = request.getUrl().toString();
            PokerLog.i("=== QtAndroidWebViewController url is: " , url);

            if (onNavigationRequest(m_id, url))
                return true;

            try
            {
                ArrayList<JavaXMLNode> nodes = JavaXMLParser.getInstance().GetXMLValueAsList("mobile.webview.supportedIntents");
                for (int i = 0; i < nodes.size(); i++)
                {
                    String sWebViewIntent = nodes.get(i).m_sValue;
                    if (sWebViewIntent != null && !sWebViewIntent.isEmpty())
                    {
                        if (url.startsWith(sWebViewIntent))
                        {
                            Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            // A page may open only what a browser link may: no set component or selector.
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            view.getContext().startActivity(intent);
                            return true;
                        }
                    }
                }

                if (url.startsWith("mailto:"))
                {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }

                if (url.startsWith("tel:"))
                {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return false;
        }
        /**
         * Offers every subresource URL to the native side except inline HTML data URLs. If the
         * native side claims a URL, the base callback is skipped.
         */
        @Override
        public void onLoadResource(WebView view, String url)
        {
            if (!url.startsWith("data:text/html") && onNavigationRequest(m_id, url)) {
                PokerLog.i("=== QtAndroidWebViewController onLoadResource navigation request url is: ", url);
                return;
            }

            PokerLog.i("=== QtAndroidWebViewController onLoadResource super url is: ", url);
            super.onLoadResource(view, url);
        }

        /**
         * Marks the page finished but reports it only when progress is already 100. Otherwise
         * onProgressChanged reports it once progress reaches 100.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            PokerLog.v("=== Android onPageFinished: ", url);
            super.onPageFinished(view, url);
            m_loadingState = FINISHED_STATE;

            if (m_progress != 100)
                return;

            m_frameCount = 0;
            cppOnPageFinished(m_id, url);
        }

        /**
         * Redirects and frames can start several times within one load. Only the first start after
         * a reset moves the state to LOADING and notifies the native side.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            PokerLog.v("=== Android onPageStarted: ", url);
            super.onPageStarted(view, url, favicon);
            m_frameCount++;
            if (m_frameCount == 1) {
                m_loadingState = LOADING_STATE;
                cppOnPageStarted(m_id, url);
            }
        }

        /**
         * Legacy error callback. A reset to INIT with progress 0 makes isLoading() false and keeps
         * onProgressChanged from reporting a finish for the failed load.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            PokerLog.v("=== Android onReceivedError: ", description);
            super.onReceivedError(view, errorCode, description, failingUrl);

            resetLoadingState(INIT_STATE);
            cppOnReceivedError(m_id, errorCode, description, failingUrl);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            String description = error.getDescription().toString();
            PokerLog.v("=== Android onReceivedError: ", description);
            // The base class would hand main-frame errors to the overload above as well, so it is
            // not called. A failed subresource leaves the page's state alone.
            if (!request.isForMainFrame())
                return;

            resetLoadingState(INIT_STATE);
            cppOnReceivedError(m_id, error.getErrorCode(), description, request.getUrl().toString());
        }
    }

    /**
     * Clears progress and frame count together with the state, so the next onPageStarted counts as
     * a load's first start. Loads pass STARTED and errors pass INIT.
     */
    private void resetLoadingState(int state)
    {
        m_progress = 0;
        m_frameCount = 0;
        m_loadingState = state;
    }

    /**
     * Must be created with a live activity. Whether called on or off the UI thread, it returns
     * only after the runnable has built and configured the WebView.
     */
    public QtAndroidWebViewController(Activity activity, long id)
    {
        m_activity = activity;
        m_id = id;

        // Released at the end of the UI runnable. Acquiring it below makes construction
        // synchronous, so m_webView and the reflective handles are set once the constructor
        // returns. When called on the UI thread, runOnUiThread runs the block at once.
        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_webView = new WebView(m_activity);
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                // Together with overview mode and a wide viewport below, scale 1 lets the WebView
                // zoom the page out so it fits the view's width.
                m_webView.setInitialScale(1);

                m_hasLocationPermission = hasLocationPermission(m_webView);

                WebSettings settings = m_webView.getSettings();
                settings.setSupportZoom(false);
                settings.setLoadWithOverviewMode(true);
                settings.setUseWideViewPort(true);
                settings.setDomStorageEnabled(true);
                settings.setSupportMultipleWindows(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        // Remote debugging of web contents is turned on only when the installed
                        // package carries the debuggable flag.
                        boolean debuggable = (0 != (m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), 0).flags & ApplicationInfo.FLAG_DEBUGGABLE));
                        if (debuggable) {
                            WebView.setWebContentsDebuggingEnabled(true);
                            PokerLog.i("===== Android WebView ", "debugging enabled!");
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                CookieManager cookMgr = CookieManager.getInstance();
                cookMgr.setAcceptCookie(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookMgr.setAcceptThirdPartyCookies(m_webView, true);
                }

                // These methods are looked up by reflection. onPause, onResume and runJavaScript
                // test the handles for null instead of testing the platform version.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    try {
                        m_webViewOnResume = m_webView.getClass().getMethod("onResume");
                        m_webViewOnPause = m_webView.getClass().getMethod("onPause");
                        m_webSettingsSetDisplayZoomControls = settings.getClass().getMethod("setDisplayZoomControls", boolean.class);

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
                            m_webViewEvaluateJavascript = m_webView.getClass().getMethod("evaluateJavascript", String.class, ValueCallback.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                settings.setGeolocationEnabled(m_hasLocationPermission);
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                settings.setAllowContentAccess(true);
                settings.setAllowFileAccess(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                {
                    settings.setAllowFileAccessFromFileURLs(false);
                    settings.setAllowUniversalAccessFromFileURLs(false);
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                    settings.setMediaPlaybackRequiresUserGesture(false);

                // On-screen zoom buttons are hidden before built-in zoom controls are switched on.
                if (m_webSettingsSetDisplayZoomControls != null)
                {
                    try {
                        m_webSettingsSetDisplayZoomControls.invoke(settings, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                settings.setBuiltInZoomControls(true);

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    settings.setPluginState(WebSettings.PluginState.ON);
                }

                m_webView.setWebViewClient(new QtAndroidWebViewClient());
                m_webView.setWebChromeClient(new QtAndroidWebChromeClient());

                // Bridge methods run on a WebView background thread, not the UI thread, and only
                // forward their arguments to native callbacks tagged with m_id.
                class JavascriptObjectInterface {
                    @JavascriptInterface
                    public void receiveValueFromJs(String value) {
                        onJavascriptResultReceived(m_id, value);
                    }
                    @JavascriptInterface
                    public void sendMessage(String msg) {
                        PokerLog.v("===== Android WebView sendMessage: ", msg);
                        onPostMessageReceived(m_id, msg);
                    }
                    @JavascriptInterface
                    public void handleMessage(String msg) {
                        PokerLog.v("===== Android WebView handleMessage: ", msg);
                        onNGMPostMessageReceived(m_id, msg);
                    }

                    @JavascriptInterface
                    public void sendBiometricMessage(String msg) {
                        PokerLog.v("===== Android WebView sendBiometricMessage: ", msg);
                        onBiometricMessageReceived(m_id, msg);
                    }

                    @JavascriptInterface
                    public void postBralevoMessage(String msg) {
                        PokerLog.v("===== Android WebView postBralevoMessage: ", msg);
                        onBralevoMessageReceived(m_id, msg);
                    }

                    /**
                     * Analytics bridge calls pack their arguments into a JSON object and pass it
                     * to the native side together with an event name. A JSON failure is logged and
                     * the event is dropped.
                     */
                    @JavascriptInterface
                    public void paymentDepositSuccess(String amount, boolean isFirstDeposit, String method, String status, String transactionId, String email) {
                        PokerLog.v("===== Android WebView paymentDepositSuccess", "Received");
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("amount", amount);
                            jsonObject.put("isFirstDeposit", isFirstDeposit);
                            jsonObject.put("method", method);
                            jsonObject.put("status", status);
                            onAnalyticsMessageReceived(m_id, jsonObject.toString(), "paymentDepositSuccess");
                        }
                        catch (Exception e) {
                            PokerLog.v("===== Android WebView paymentDepositSuccess", "Handle Exection!");
                        }
                    }

                    @JavascriptInterface
                    public void accountPrivacyUpdated(boolean bPrivate) {
                        PokerLog.v("===== Android WebView accountPrivacyUpdated", "\nPrivate accepted: " + bPrivate);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("bPrivacyAccepted", bPrivate);
                            onAnalyticsMessageReceived(m_id, jsonObject.toString(), "accountPrivacyUpdated");
                        }
                        catch (Exception e) {
                            PokerLog.v("===== Android WebView accountPrivacyUpdated", "Handle Exection!");
                        }
                    }

                    @JavascriptInterface
                    public void paymentWithdrawalSuccess(String amount, String method) {
                        PokerLog.v("===== Android WebView paymentWithdrawalSuccess", "Received");
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("amount", amount);
                            jsonObject.put("method", method);
                            onAnalyticsMessageReceived(m_id, jsonObject.toString(), "paymentWithdrawalSuccess");
                        }
                        catch (Exception e) {
                            PokerLog.v("===== Android WebView paymentWithdrawalSuccess", "Handle Exection!");
                        }
                    }

                    @JavascriptInterface
                    public void accountRegisterSuccess(String sUserID, String sCurrency) {
                        PokerLog.v("===== Android WebView accountRegisterSuccess 1", "\nParams userId: " + sUserID);
                        PokerLog.v("===== Android WebView accountRegisterSuccess 1", "\nParams currency: " + sCurrency);
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("userId", sUserID);
                            jsonObject.put("currency", sCurrency);
                            onAnalyticsMessageReceived(m_id, jsonObject.toString(), "accountRegisterSuccess");
                        }
                        catch (Exception e) {
                            PokerLog.v("===== Android WebView accountRegisterSuccess", "Handle Exection!");
                        }
                    }
                }

                // The same class is registered under several global names, so scripts can call,
                // for example, window.AndroidBridge.sendMessage or window.windowPost.sendMessage
                // and reach the same code.
                m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "AndroidBridge");
                m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "windowPost");
                m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "biometricMessage");
                m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "bralevoHandler");

                // Only when this configuration flag is set does the user agent get a prefix and
                // the bridge get the extra name "Android". The interface is registered before any
                // page loads, so pages see it.
                if (JavaXMLParser.getInstance().GetXMLValueAsBool("appsflyer.Betclic.specific.events"))
                {
                    PokerLog.v("===== Android WebView", "Set Betclic agent");
                    settings.setUserAgentString("@bralevo_android " + settings.getUserAgentString());

                    m_webView.addJavascriptInterface(new JavascriptObjectInterface(), "Android");
                }

                sem.release();
            }
        });

        try
        {
            sem.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the state to STARTED and notifies the native side at once, before the WebView has
     * begun. An empty sPostParams means a plain GET; otherwise its bytes in the default charset
     * are POSTed.
     */
    public void loadUrl(final String url, final String sPostParams)
    {
        if (url == null)
            return;

        resetLoadingState(STARTED_STATE);
        cppOnPageStarted(m_id, url);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                if (sPostParams.isEmpty())
                    m_webView.loadUrl(url);
                else
                    m_webView.postUrl(url, sPostParams.getBytes());
            }
        });
    }

    /**
     * Loads markup given in memory. The native start callback gets a null URL, because the page
     * has no address until the WebView reports one.
     */
    public void loadHTMLData(final String baseURL, final String data, final String mimeType, final String encoding)
    {
        if (data == null)
            return;

        resetLoadingState(STARTED_STATE);
        cppOnPageStarted(m_id, null);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.loadDataWithBaseURL(baseURL, data, mimeType, encoding, null);
            }
        });
    }

    /**
     * Same as loadHTMLData but with no base URL, so relative links in the data have nothing to
     * resolve against.
     */
    public void loadData(final String data, final String mimeType, final String encoding)
    {
        if (data == null)
            return;

        resetLoadingState(STARTED_STATE);
        cppOnPageStarted(m_id, null);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.loadDataWithBaseURL(null, data, mimeType, encoding, null);
            }
        });
    }

    /**
     * Full form of the data loaders. historyUrl becomes the back-history entry for the loaded
     * content.
     */
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        if (data == null)
            return;

        resetLoadingState(STARTED_STATE);
        cppOnPageStarted(m_id, null);

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            }
        });
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size, which takes 4 bytes per
     * pixel (1080x1920 is about 8.3 MB). Returns null if the view has zero size or the wait times
     * out after one second.
     */
    public Bitmap getScreenshot()
    {
        final Bitmap[] bmp = new Bitmap[1];

        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This return skips the release, so once the view is destroyed the caller waits
                // the full second and gets null.
                if (m_webView == null)
                    return;

                PokerLog.i("===== Android WebView ", "width: " + m_webView.getWidth());
                PokerLog.i("===== Android WebView ", "height: " + m_webView.getHeight());

                if (m_webView.getWidth() > 0 &&  m_webView.getHeight() > 0)
                {
                    Bitmap screen = Bitmap.createBitmap(m_webView.getWidth(), m_webView.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(screen);
                    m_webView.draw(canvas);
                    bmp[0] = screen;
                }
                sem.release();
                PokerLog.i("===== Android WebView screenshot: ", "released");
            }
        });

        try
        {
            sem.tryAcquire(1000, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return bmp[0];
    }

    public void goBack()
    {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.goBack();
            }
        });
    }

    /**
     * Returns false if the view is gone or the UI thread does not answer within BLOCKING_TIMEOUT.
     * The one-element array lets the runnable hand its result back to this thread.
     */
    public boolean canGoBack()
    {
        final boolean[] result = new boolean[1];
        result[0] = false;

        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null)
                    result[0] = m_webView.canGoBack();

                sem.release();
            }
        });

        try
        {
            sem.tryAcquire(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result[0];
    }

    public void goForward()
    {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.goForward();
            }
        });
    }

    /**
     * Same timed hand-off as canGoBack, so a busy UI thread gives false rather than the real
     * answer.
     */
    public boolean canGoForward()
    {
        final boolean[] result = new boolean[1];
        result[0] = false;

        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null)
                    result[0] = m_webView.canGoForward();

                sem.release();
            }
        });

        try
        {
            sem.tryAcquire(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result[0];
    }

    public void stopLoading()
    {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.stopLoading();
            }
        });
    }

    public void reload()
    {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView == null)
                    return;

                m_webView.reload();
            }
        });
    }

    /**
     * Defaults to "" on timeout or after destroy(). With a live view, whatever WebView.getTitle
     * returns is passed through as is.
     */
    public String getTitle()
    {
        final String[] result = new String[1];
        result[0] = "";

        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null)
                    result[0] = m_webView.getTitle();

                sem.release();
            }
        });

        try
        {
            sem.tryAcquire(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Read without going to the UI thread. Returns 0 after a reset and until the first progress
     * event.
     */
    public int getProgress()
    {
        return m_progress;
    }

    /**
     * True while a load has been requested or started, or while progress is partway. For example,
     * state FINISHED with progress 100 gives false, and state INIT after an error with progress 0
     * gives false.
     */
    public boolean isLoading()
    {
        return m_loadingState == LOADING_STATE ||
               m_loadingState == STARTED_STATE ||
              (m_progress > 0 && m_progress < 100);
    }

    /**
     * Runs script through the reflective evaluateJavascript handle. It does nothing below KitKat
     * or when the handle was not found, and the script's result is only logged, not passed to the
     * native side.
     */
    public void runJavaScript(final String script, final long id)
    {
        if (script == null)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ||
            m_webViewEvaluateJavascript == null)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (m_webView != null)
                    {
                        m_webViewEvaluateJavascript.invoke(m_webView, script, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                PokerLog.i("===== Android WebView onReceiveValue: ", value);
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Timed read like getTitle. Returns "" on timeout or after destroy(), otherwise the WebView's
     * current URL.
     */
    public String getUrl()
    {
        final String[] result = new String[1];
        result[0] = "";

        final Semaphore sem = new Semaphore(0);
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null)
                    result[0] = m_webView.getUrl();

                sem.release();
            }
        });

        try
        {
            sem.tryAcquire(BLOCKING_TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result[0];
    }

    /**
     * Returns the field without going to the UI thread, so callers should use the view only on
     * that thread. It is null once destroy() has run.
     */
    public WebView getWebView()
    {
        return m_webView;
    }

    /**
     * Pauses the WebView through the reflective handle on the UI thread, and does nothing when the
     * handle is missing.
     */
    public void onPause()
    {
        if (m_webViewOnPause == null)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (m_webView != null)
                        m_webViewOnPause.invoke(m_webView);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    public void onResume()
    {
        if (m_webViewOnResume == null)
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (m_webView != null)
                        m_webViewOnResume.invoke(m_webView);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks the permission recorded for this package with PackageManager, so it reflects the
     * grant state at the moment it is called.
     */
    private static boolean hasLocationPermission(View view)
    {
        String packageName = view.getContext().getPackageName();
        PackageManager packageManager = view.getContext().getPackageManager();

        return (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Runs asynchronously. Calls posted before it still run against the live view; those posted
     * after it find null and return.
     */
    public void destroy()
    {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null)
                {
                    m_webView.stopLoading();
                    m_webView.destroy();
                    m_webView = null;
                }
            }
        });
    }

    /**
     * Hands url and cookie to the shared CookieManager, which WebViews in this process use.
     */
    public void setCookies(final String url, final String cookie)
    {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setCookie(url, cookie);
            }
        });
    }

    /**
     * An auth-type tab is launched for a result with CUSTOM_TAB_INTENT_REQUEST_CODE so the
     * activity learns when it closes. Other tabs are simply launched. Null or empty URLs are
     * ignored.
     */
    public void openPortalCustomTab(final String url, final boolean bAuthType)
    {
        if (url == null || url.isEmpty())
            return;

        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    if (bAuthType) {
                        final Intent intent = new CustomTabsIntent.Builder().build().intent;
                        intent.setData(Uri.parse(url));
                        m_activity.startActivityForResult(intent, CUSTOM_TAB_INTENT_REQUEST_CODE);
                    }
                    else {
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(m_activity, Uri.parse(url));
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Resolves the configured URL with ACTION_VIEW and returns true only when exactly one activity
     * can handle it. For example, 2 handlers give false and 0 give false. A missing setting or any
     * error gives true.
     */
    public boolean validateOnlyOneAppHandlesScheme()
    {
        try
        {
            final String sURL = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.validate.app.scheme");
            if (sURL != null && !sURL.isEmpty()) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
                PackageManager packageManager = m_activity.getPackageManager();
                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
                return activities.size() == 1;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Removes every cookie, including session cookies, for all sites. From API 22 the removal is
     * flushed to storage; older versions sync through CookieSyncManager.
     */
    public void clearCookies() {
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final CookieManager cookieManager = CookieManager.getInstance();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Clear all the cookies for API >= 22
                    PokerLog.i("===== Android WebView: ", "Using clearCookies code for API >=" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
                    cookieManager.removeAllCookies(null);
                    cookieManager.flush();
                } else {
                    PokerLog.i("===== Android WebView: ", "Using clearCookies code for API <" + String.valueOf(Build.VERSION_CODES.LOLLIPOP_MR1));
                    final CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(m_activity);
                    cookieSyncMngr.startSync();
                    cookieManager.removeAllCookie();
                    cookieManager.removeSessionCookie();
                    cookieSyncMngr.stopSync();
                    cookieSyncMngr.sync();
                }
            }
        });

    }

    /**
     * Native callbacks, implemented in native code and keyed by the id. A true result from
     * onNavigationRequest means the native side has taken over the URL and the WebView must not
     * handle it.
     */
    private native boolean onNavigationRequest(long id, String url);
    private native void cppOnPageStarted(long id, String url);
    private native void cppOnPageFinished(long id, String url);
    private native void cppOnReceivedError(long id, int errorCode, String description, String failingUrl);
    private native void onJavascriptResultReceived(long id, String result);
    private native void onPostMessageReceived(long id, String message);
    private native void onNGMPostMessageReceived(long id, String message);
    private native void onBiometricMessageReceived(long id, String message);
    private native void onBralevoMessageReceived(long id, String message);
    private native void onAnalyticsMessageReceived(long id, String message, String eventName);
}
