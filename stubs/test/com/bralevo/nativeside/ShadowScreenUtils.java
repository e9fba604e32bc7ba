/* Stand-in for the Qt native side of ScreenUtils (see NativeSide). */
package com.bralevo.nativeside;

import com.bralevo.platform.ScreenUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ScreenUtils.class, isInAndroidSdk = false)
public class ShadowScreenUtils
{
    @Implementation
    protected void onNativeOnResume()
    {
        NativeSide.call("onNativeOnResume");
    }

    @Implementation
    protected void onNativeOnPause()
    {
        NativeSide.call("onNativeOnPause");
    }

    @Implementation
    protected void onNativeBackButton()
    {
        NativeSide.call("onNativeBackButton");
    }

    @Implementation
    protected void onOrientationChanged(int orientation)
    {
        NativeSide.call("onOrientationChanged", orientation);
    }

    @Implementation
    protected void cppOnHandlePushNotificationClicked(String notificationId, String deepLink)
    {
        NativeSide.call("cppOnHandlePushNotificationClicked", notificationId, deepLink);
    }

    @Implementation
    protected void cppOnHandleOAuthResponse(String urlRespond)
    {
        NativeSide.call("cppOnHandleOAuthResponse", urlRespond);
    }

    @Implementation
    protected void cppOnHandleOAuthErrorReceived(String errorCode, String errorDescription)
    {
        NativeSide.call("cppOnHandleOAuthErrorReceived", errorCode, errorDescription);
    }

    @Implementation
    protected static void cppOnHandleAppReviewFailedOpenGooglePlay()
    {
        NativeSide.call("cppOnHandleAppReviewFailedOpenGooglePlay");
    }
}
