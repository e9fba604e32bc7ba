/* Stand-in for the Qt native side of QtAndroidEditTextController (see NativeSide). */
package com.bralevo.nativeside;

import com.bralevo.qtshare.QtAndroidEditTextController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = QtAndroidEditTextController.class, isInAndroidSdk = false)
public class ShadowQtAndroidEditTextController
{
    @Implementation
    protected void onFieldTextChange(long nFieldId, String sCurrentText)
    {
        NativeSide.call("onFieldTextChange", nFieldId, sCurrentText);
    }

    @Implementation
    protected void onLayoutChangeRequest(long nFieldId)
    {
        NativeSide.call("onLayoutChangeRequest", nFieldId);
    }
}
