/*
 * Tests DownloadTask and LocationHelper, which the native side calls with a request id and which
 * both wait on runtime permission prompts shown by PokerActivity. setUp launches the activity,
 * grants what the launch asked for and marks Qt as started. Each outcome is a native callback with
 * the id as its last argument, for example cppOnDownloadFinished(, 4) for a successful download
 * with id 4. The tests read these in order from Host.nativeCalls.
 */
package com.bralevo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.Settings;

import com.bralevo.Host;
import com.bralevo.PokerActivity;
import com.bralevo.nativeside.NativeSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Downloads and the location that the native side asks for, with their permission prompts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadAndLocationTest
{
    private ActivityController<PokerActivity> controller;
    private PokerActivity activity;

    @Before
    public void setUp()
    {
        Host.prepare();
        controller = Host.launch(null);
        activity = controller.get();
        // Grants the launch's own requests first, so every later prompt comes from the call under
        // test.
        Host.answerPermissions(activity, true);
        Host.qtStarted(activity);
    }

    /**
     * Builds a fix with the given accuracy, stamped with the current time.
     */
    private static Location location(String provider, double latitude, double longitude, float accuracy)
    {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void downloadsIntoDownloadsOnceStorageIsGrantedOrReportsTheRefusal() throws Exception
    {
        File source = File.createTempFile("hand", ".txt");
        Files.write(source.toPath(), "history".getBytes(StandardCharsets.UTF_8));
        // The download asks for storage with request code 1 and proceeds only after the grant.
        // Success reports an empty message followed by the id.
        DownloadTask.downloadFile(source.toURI().toString(), 4);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.answerPermissions(activity, true);
        Host.await(NativeSide.TAG, "cppOnDownloadFinished(, 4)");
        // The copy lands in the public Downloads directory under the source's file name.
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), source.getName());
        assertEquals("history", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));

        // A missing source reports a message starting with "Download error: " and the id 5. Its
        // text varies, so only the prefix and suffix are checked.
        DownloadTask.downloadFile(new File(source.getParentFile(), "missing.txt").toURI().toString(), 5);
        Host.await(() -> Host.nativeCalls().stream().anyMatch(c -> c.startsWith("cppOnDownloadFinished(Download error: ") && c.endsWith(", 5)")));

        // With storage denied and the prompt refused, a fixed message is reported for id 6. It is
        // the third native call, after the two downloads above.
        shadowOf(activity.getApplication()).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        DownloadTask.downloadFile(source.toURI().toString(), 6);
        Host.answerPermissions(activity, false);
        assertEquals("cppOnDownloadFinished(Download error: Permission was not granted, 6)", Host.nativeCalls().get(2));
    }

    @Test
    public void deliversTheBestKnownLocationOrTheFirstFixOnceGranted()
    {
        LocationHelper.requestLocation(8);
        // Location asks for permission with request code 3.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.answerPermissions(activity, true);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location(LocationManager.GPS_PROVIDER, 52.37, 4.89, 5));
        Host.idle(0);
        // The first fix after the grant is delivered for request id 8.
        assertEquals("cppOnLocationReceived(52.37, 4.89, 8)", Host.nativeCalls().get(0));

        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 51.0, 4.0, 500));
        LocationHelper.requestLocation(9);
        // The second request gets the 5 m GPS fix at 52.37, 4.89, not the network fix at 51.0, 4.0
        // with 500 m accuracy.
        assertEquals("cppOnLocationReceived(52.37, 4.89, 9)", Host.nativeCalls().get(1));

        // a coarse-location grant (request 2) serves the last listener again
        activity.onRequestPermissionsResult(2, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, new int[]{0});
        // A grant result of 0 is PERMISSION_GRANTED, so request 2 delivers to id 9 again.
        assertEquals("cppOnLocationReceived(52.37, 4.89, 9)", Host.nativeCalls().get(2));
    }

    @Test
    public void deniedForGoodLeadsToTheAppSettingsAndAsksAgainOnReturn()
    {
        LocationHelper.requestLocation(8);
        // Refusing shows a dialog; its positive button opens this app's details page in system
        // settings.
        Host.answerPermissions(activity, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());

        // Pausing and resuming asks for location again with code 3. No fix is delivered, since
        // permission was never granted.
        controller.pause().resume();
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(Host.nativeCalls().stream().noneMatch(c -> c.startsWith("cppOnLocationReceived")));
    }
}
