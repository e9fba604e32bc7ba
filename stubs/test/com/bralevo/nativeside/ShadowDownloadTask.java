/* Stand-in for the Qt native side of DownloadTask (see NativeSide). */
package com.bralevo.nativeside;

import com.bralevo.platform.DownloadTask;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DownloadTask.class, isInAndroidSdk = false)
public class ShadowDownloadTask
{
    @Implementation
    protected static void cppOnDownloadFinished(String message, int listenerId)
    {
        NativeSide.call("cppOnDownloadFinished", message, listenerId);
    }
}
