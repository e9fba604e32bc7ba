/*
 * Stand-in for the Qt native side of QtAndroidWebViewController (see NativeSide). The native side
 * takes over (vetoes) the navigation to a URL that starts with vetoedUrlPrefix, set by whoever
 * plays the native side; it lets every other URL through.
 */
package com.bralevo.nativeside;

import com.bralevo.qtshare.QtAndroidWebViewController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = QtAndroidWebViewController.class, isInAndroidSdk = false)
public class ShadowQtAndroidWebViewController
{
    public static String vetoedUrlPrefix = null;

    @Implementation
    protected boolean onNavigationRequest(long id, String url)
    {
        boolean veto = vetoedUrlPrefix != null && url.startsWith(vetoedUrlPrefix);
        NativeSide.call("onNavigationRequest", id, url, veto);
        return veto;
    }

    @Implementation
    protected void cppOnPageStarted(long id, String url)
    {
        NativeSide.call("cppOnPageStarted", id, url);
    }

    @Implementation
    protected void cppOnPageFinished(long id, String url)
    {
        NativeSide.call("cppOnPageFinished", id, url);
    }

    @Implementation
    protected void cppOnReceivedError(long id, int errorCode, String description, String failingUrl)
    {
        NativeSide.call("cppOnReceivedError", id, errorCode, description, failingUrl);
    }

    @Implementation
    protected void onJavascriptResultReceived(long id, String result)
    {
        NativeSide.call("onJavascriptResultReceived", id, result);
    }

    @Implementation
    protected void onPostMessageReceived(long id, String message)
    {
        NativeSide.call("onPostMessageReceived", id, message);
    }

    @Implementation
    protected void onNGMPostMessageReceived(long id, String message)
    {
        NativeSide.call("onNGMPostMessageReceived", id, message);
    }

    @Implementation
    protected void onBiometricMessageReceived(long id, String message)
    {
        NativeSide.call("onBiometricMessageReceived", id, message);
    }

    @Implementation
    protected void onBralevoMessageReceived(long id, String message)
    {
        NativeSide.call("onBralevoMessageReceived", id, message);
    }

    @Implementation
    protected void onAnalyticsMessageReceived(long id, String message, String eventName)
    {
        NativeSide.call("onAnalyticsMessageReceived", id, message, eventName);
    }
}
