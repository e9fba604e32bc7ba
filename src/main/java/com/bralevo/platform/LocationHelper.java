/*
 * Answers a native request for the device position. requestLocation stores the listener id and,
 * given either location permission, delivers the most accurate last known fix of the enabled
 * providers. If no fix is known yet, it registers one listener on every enabled provider and
 * delivers only the first fix that arrives. Each result reaches native code as latitude and
 * longitude with the listener id. notifyUserToAppoveLocation shows a dialog whose settings button
 * sets m_bAppSettingsOpened and then opens this app's details screen.
 */
package com.bralevo.platform;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralevo.PokerLog;
import com.bralevo.poker.sn.bet365nl.R;

import java.util.List;

/**
 * Delivers the device location to the native side with the listener id that asked for it. Without
 * location permission it asks for it (request 3, answered in PokerActivity); when the user has
 * denied it for good, a dialog leads to this app's settings, and onResume asks again on return.
 */
public class LocationHelper
{
    private static final String TAG = "LocationHelper";
    private static Activity mainActivity_;
    public static int lastRequstedListenerId = 0;
    public static boolean m_bAppSettingsOpened = false;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "setMainActivity()");
        mainActivity_ = activity;
    }

    public static void requestLocation(final int listenerId)
    {
        PokerLog.i(TAG, "requestLocation listener " + listenerId);
        lastRequstedListenerId = listenerId;

        // Permission counts as missing only when neither fine nor coarse location is granted.
        // Either one is enough to go on.
        if (ContextCompat.checkSelfPermission(mainActivity_, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(mainActivity_, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermission();
            return;
        }

        final LocationManager locationManager = (LocationManager) mainActivity_.getSystemService(Context.LOCATION_SERVICE);
        // The most accurate last known location of the enabled providers
        List<String> providers = locationManager.getProviders(true);
        Location best = null;
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            // getAccuracy is a radius in meters, so the smaller value wins; for example, a GPS fix
            // at 5 m beats a network fix at 40 m.
            if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                best = location;
            }
        }
        // A cached fix is delivered at once, whatever its age, since its time is never checked.
        if (best != null) {
            notifyLocation(best, listenerId);
            return;
        }

        // None known yet: the first fix that arrives, from whichever provider
        LocationListener listener = new LocationListener() {
            // Several providers share this one listener. If a second fix arrives before
            // removeUpdates takes effect, this flag drops it, so the native side hears once per
            // request.
            private boolean m_bDelivered = false;

            @Override
            public void onLocationChanged(Location location) {
                // One removeUpdates call unregisters this listener from every provider it was
                // registered with.
                locationManager.removeUpdates(this);
                if (!m_bDelivered) {
                    m_bDelivered = true;
                    notifyLocation(location, listenerId);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        // If no provider is enabled, nothing is registered here and this request gets no answer.
        for (String provider : providers) {
            // Zero minimum time and distance ask for the first fix as soon as possible. Callbacks
            // run on the main looper, so the delivered flag is only ever touched from one thread.
            locationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
        }
    }

    public static void requestPermission()
    {
        PokerLog.i(TAG, "requestPermission");
        // Both permissions are asked for in one request.
        ActivityCompat.requestPermissions(mainActivity_, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 3);
    }

    public static void notifyUserToAppoveLocation()
    {
        new AlertDialog.Builder(mainActivity_)
                .setMessage(R.string.location_permission_message)
                .setPositiveButton(R.string.location_permission_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button sets the flag. Cancelling leaves it as it was.
                        m_bAppSettingsOpened = true;
                        mainActivity_.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", mainActivity_.getPackageName(), null)));
                    }
                })
                .setNegativeButton(R.string.location_permission_cancel, null)
                .show();
    }

    private static void notifyLocation(Location location, int listenerId)
    {
        PokerLog.i(TAG, "location for listener " + listenerId);
        // Only latitude and longitude reach the native side; accuracy, provider and time are not
        // passed on.
        cppOnLocationReceived(location.getLatitude(), location.getLongitude(), listenerId);
    }

    private static native void cppOnLocationReceived(double latitude, double longitude, int listenerId);
}
