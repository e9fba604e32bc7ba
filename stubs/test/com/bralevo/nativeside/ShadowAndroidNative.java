/* Stand-in for the Qt native side of AndroidNative (see NativeSide). */
package com.bralevo.nativeside;

import com.bralevo.platform.AndroidNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AndroidNative.class, isInAndroidSdk = false)
public class ShadowAndroidNative
{
    @Implementation
    protected void cppOnProcessFirebaseToken(String token)
    {
        NativeSide.call("cppOnProcessFirebaseToken", token);
    }

    @Implementation
    protected void cppOnProcessAdvertisingId(String id)
    {
        NativeSide.call("cppOnProcessAdvertisingId", id);
    }
}
