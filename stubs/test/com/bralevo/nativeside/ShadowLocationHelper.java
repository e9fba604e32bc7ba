/* Stand-in for the Qt native side of LocationHelper (see NativeSide). */
package com.bralevo.nativeside;

import com.bralevo.platform.LocationHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LocationHelper.class, isInAndroidSdk = false)
public class ShadowLocationHelper
{
    @Implementation
    protected static void cppOnLocationReceived(double latitude, double longitude, int listenerId)
    {
        NativeSide.call("cppOnLocationReceived", latitude, longitude, listenerId);
    }
}
