/*
 * Tells native code whether the active network reports internet capability.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.bralevo.PokerLog;

public class AndroidDowntimeManagerNative {
    private final Activity m_activity;

    public AndroidDowntimeManagerNative (Activity activity) {

        PokerLog.i("===== AndroidDowntimeManagerNative", "AndroidDowntimeManagerNative");

        m_activity = activity;
    }

    public boolean getConnectedToInternet() {
        try {

            // With no active network the capabilities are null and the result is false; an
            // exception from the lookup reports connected.
            ConnectivityManager cm = (ConnectivityManager) m_activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

            // NET_CAPABILITY_INTERNET means the network claims internet access, not that this
            // access has been checked.
            if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();

            return true;
        }

        return false;
    }
}
