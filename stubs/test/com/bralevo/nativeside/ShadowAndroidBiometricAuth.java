/* Stand-in for the Qt native side of AndroidBiometricAuth (see NativeSide). */
package com.bralevo.nativeside;

import com.bralevo.platform.AndroidBiometricAuth;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AndroidBiometricAuth.class, isInAndroidSdk = false)
public class ShadowAndroidBiometricAuth
{
    @Implementation
    protected void cppOnProcessActivateBiometric(boolean bSuccess)
    {
        NativeSide.call("cppOnProcessActivateBiometric", bSuccess);
    }

    @Implementation
    protected void cppOnProcessFailedBiometricAuthentication(boolean bActivate)
    {
        NativeSide.call("cppOnProcessFailedBiometricAuthentication", bActivate);
    }

    @Implementation
    protected void cppOnProcessBiometricAuthentication(String credentials)
    {
        NativeSide.call("cppOnProcessBiometricAuthentication", credentials);
    }

    @Implementation
    protected void cppOnProcessCancelBiometricAuthentication()
    {
        NativeSide.call("cppOnProcessCancelBiometricAuthentication");
    }
}
