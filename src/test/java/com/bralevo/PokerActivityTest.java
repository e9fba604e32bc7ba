/*
 * Robolectric tests that launch PokerActivity through Host and check what it passes on. Native
 * calls are read back from the log lines that Host.nativeCalls collects, SDK setup from Batch,
 * Emarsys and Adjust state, and requests from the shadow activity. Each test begins with
 * Host.prepare, which reloads the shipped config, so a Host.config change holds only from its call
 * to the end of that test. The native call list grows within a test, so later asserts count it or
 * index into it.
 */
package com.bralevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.adjust.sdk.Adjust;
import com.batch.android.Batch;
import com.emarsys.Emarsys;
import com.bralevo.poker.sn.bet365nl.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** What Android starts in PokerActivity: launch, intents, lifecycle, results. */
@RunWith(RobolectricTestRunner.class)
public class PokerActivityTest
{
    /**
     * Calls for a notification tap or deep link are logged as this name, followed by the
     * notification id and the command in parentheses.
     */
    private static final String PUSH = "cppOnHandlePushNotificationClicked";

    @Before
    public void setUp()
    {
        Host.prepare();
    }

    private static Intent intent(String data)
    {
        // An ACTION_VIEW intent, which gets the URI as data only when one is given.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        return data == null ? intent : intent.setData(Uri.parse(data));
    }

    @Test
    public void launchSetsUpTheSdksByConfigAndAsksForNotifications()
    {
        // launch resumes the activity without answering its prompt, so the last requested
        // permission is still the notification one.
        PokerActivity activity = Host.launch(null).get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(PokerActivity.PERMISSION_ACCESS_POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Color.parseColor("#1E88E5"), Batch.Push.notificationsColor);
        assertEquals(R.drawable.ic_notification, Batch.Push.smallIconResourceId);
        assertEquals("PLACEHOLDERBATCHAPIKEY00000000", Batch.config.apiKey);
        assertEquals(activity, Batch.startedActivity);
        assertFalse(Batch.optedOut);
        assertEquals("EMS00-00000", Emarsys.config.mobileEngageApplicationCode);
        assertEquals(3, Emarsys.config.contactFieldId);
        assertTrue(Adjust.isEnabled());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
    public void tabletsGetSensorLandscape()
    {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Host.launch(null).get().getRequestedOrientation());
    }

    @Test
    public void notificationTapIsKeptUntilTheNativeModuleIsUpAndReplayedOnce()
    {
        Intent tap = intent(null).putExtra("sNotificationID", "n1").putExtra("sDeepLink", "pokerapp.deeplink://lobby/7");
        PokerActivity activity = Host.launch(tap).get();
        // Qt has started but the native module is not up yet, so the tap is still held back.
        activity.setQtApplicationStarted(true);
        assertTrue(Host.nativeCalls().isEmpty());

        activity.setQtNativeModuleInitialized(true);
        // The second call finds nothing pending, so exactly one call is expected.
        activity.setQtNativeModuleInitialized(true);
        assertEquals(Arrays.asList(PUSH + "(n1, htcmd:lobby/7)"), Host.nativeCalls());

        // no notification id: not a notification tap
        Host.config("mobile.batch.push.on", "false");
        // With an empty sNotificationID and push off, this intent adds no call, so the count stays
        // at one.
        activity.onNewIntent(intent(null).putExtra("sNotificationID", "").putExtra("sDeepLink", "pokerapp.deeplink://x"));
        assertEquals(1, Host.nativeCalls().size());
    }

    @Test
    public void deepLinkLaunchIsKeptAndReplayedWithoutItsScheme()
    {
        PokerActivity activity = Host.launch(intent("pokerapp.deeplink://promo/42")).get();
        // The deep link is held until Host.qtStarted and then replayed with an empty notification
        // id.
        assertTrue(Host.nativeCalls().isEmpty());
        Host.qtStarted(activity);
        assertEquals(Arrays.asList(PUSH + "(, htcmd:promo/42)"), Host.nativeCalls());

        // A URI of another scheme is not a deep link, so the second activity adds no call.
        PokerActivity other = Host.launch(intent("https://example.com/promo/42")).get();
        Host.qtStarted(other);
        assertEquals(1, Host.nativeCalls().size());
    }

    @Test
    public void batchPayloadTakesPrecedenceOnLaunchAndOnNewIntents()
    {
        Bundle payload = new Bundle();
        payload.putString("com.batch", "{\"l\":\"pokerapp.deeplink://cashier\"}");
        // The n2 extra is not passed on: the call built from the payload's l link carries an empty
        // id.
        Intent push = intent(null).putExtra("batchPushPayload", payload).putExtra("sNotificationID", "n2");
        PokerActivity activity = Host.launch(push).get();
        Host.qtStarted(activity);
        assertEquals(Arrays.asList(PUSH + "(, htcmd:cashier)"), Host.nativeCalls());

        // The same Bundle is changed and reused for the next intent.
        payload.putString("com.batch", "{\"l\":\"pokerapp.deeplink://tournaments\"}");
        Intent next = intent(null).putExtra("batchPushPayload", payload);
        activity.onNewIntent(next);
        // The new intent is handed to Batch as well as read for its link.
        assertEquals(next, Batch.newIntent);
        assertEquals(PUSH + "(, htcmd:tournaments)", Host.nativeCalls().get(1));
    }

    @Test
    public void oauthReturnsReachTheNativeSideOnlyWithTheFlag()
    {
        Host.config("mobile.batch.push.on", "false");
        PokerActivity activity = Host.start();
        activity.onNewIntent(intent("pokerapp.deeplink://oauth?code=abc"));
        activity.onNewIntent(intent("pokerapp.deeplink://login?code=abc"));
        // The OAuth return reaches native code only after 1000 ms of main-looper time: 999 ms give
        // nothing, and one more millisecond gives the call.
        Host.idle(999);
        assertTrue(Host.nativeCalls().isEmpty());
        Host.idle(1);
        // Only the oauth host counts as an OAuth return; the login link with the same code adds no
        // call.
        assertEquals(Arrays.asList("cppOnHandleOAuthResponse(pokerapp.deeplink://oauth?code=abc)"), Host.nativeCalls());

        // the user comes back from the custom tab without finishing
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW), 150);
        // A cancelled result for request 150 means the user left the custom tab. After 2000 ms it
        // gives the error call with the code unknown.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Host.idle(2000);
        assertEquals("cppOnHandleOAuthErrorReceived(unknown, The operation wasnt completed)", Host.nativeCalls().get(1));

        // With this flag off, neither the OAuth intent nor a cancelled 150 result reaches the
        // native side, so the count stays at two.
        Host.config("mobile.oauth.intent.enabled", "false");
        activity.onNewIntent(intent("pokerapp.deeplink://oauth?code=abc"));
        activity.onActivityResult(150, Activity.RESULT_CANCELED, null);
        Host.idle(2000);
        assertEquals(2, Host.nativeCalls().size());
    }

    @Test
    public void lifecycleBackAndOrientationGoToTheNativeSideOnceQtHasStarted()
    {
        ActivityController<PokerActivity> controller = Host.launch(null);
        PokerActivity activity = controller.get();
        // Before Qt has started, pause and back reach no native code, though onKeyDown still
        // reports the key as handled.
        controller.pause();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(Host.nativeCalls().isEmpty());

        activity.setQtApplicationStarted(true);
        // Resume keeps the screen on while the activity is in front, and the pause below clears
        // that flag again.
        controller.resume();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        controller.pause();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // Each back path, the key and onBackPressed, gives one onNativeBackButton. The 2 is
        // Configuration.ORIENTATION_LANDSCAPE.
        assertEquals(Arrays.asList("onNativeOnResume()", "onNativeOnPause()", "onNativeBackButton()", "onNativeBackButton()",
                "onOrientationChanged(2)"), Host.nativeCalls());

        // The requested orientation is checked only after the 500 ms delay has run on the main
        // looper.
        activity.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 500);
        Host.idle(500);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void notificationPermissionResultIsOnlyLogged()
    {
        PokerActivity activity = Host.start();
        // A denied notification permission neither reaches native code nor ends the activity.
        activity.onRequestPermissionsResult(PokerActivity.PERMISSION_ACCESS_POST_NOTIFICATIONS,
                new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Host.nativeCalls().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fileChooserAsksForCameraAndStorageThenHandsBackThePickOrThePhoto() throws Exception
    {
        PokerActivity activity = Host.start();
        ShadowActivity shadow = shadowOf(activity);
        AtomicReference<Uri[]> picked = new AtomicReference<>();

        // Camera and storage permissions are requested in turn, 120 then 121, and the second
        // request comes only after the first answer.
        activity.processShowFileChooser(picked::set, true);
        assertEquals(120, shadow.getLastRequestedPermission().requestCode);
        Host.answerPermissions(activity, true);
        assertEquals(121, shadow.getLastRequestedPermission().requestCode);
        Host.answerPermissions(activity, true);

        // a chooser offering the camera beside the content picker
        Intent chooser = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri content = Uri.parse("content://media/external/images/1");
        // A picked content URI comes back as a one-element array.
        shadow.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(Arrays.asList(content), Arrays.asList(picked.get()));

        // the camera writes its photo
        activity.processShowFileChooser(picked::set, true);
        camera = (Intent) shadow.getNextStartedActivityForResult().intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written in the public Pictures folder, under the output URI's last segment,
        // where Host.prepare placed external storage.
        File photo = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // The camera result carries no data, so the activity hands back the file it gave the
        // camera, as a file: URI.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals("file:" + photo.getAbsolutePath(), picked.get()[0].toString());

        // cancelled: the WebView gets null
        activity.processShowFileChooser(picked::set, false);
        Intent contentPicker = shadow.getNextStartedActivityForResult().intent;
        // With false, the content picker starts directly, without a chooser.
        assertEquals(Intent.ACTION_GET_CONTENT, contentPicker.getAction());
        shadow.receiveResult(contentPicker, Activity.RESULT_CANCELED, null);
        // A cancelled pick calls back with null rather than with an empty array.
        assertNull(picked.get());

        // camera denied, storage granted: the content picker alone, no camera
        shadowOf(activity.getApplication()).denyPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
        activity.processShowFileChooser(picked::set, true);
        // Denying 120 still moves on to 121. Granting that one gives the content picker alone.
        Host.answerPermissions(activity, false);
        assertEquals(121, shadow.getLastRequestedPermission().requestCode);
        Host.answerPermissions(activity, true);
        assertEquals(Intent.ACTION_GET_CONTENT, shadow.getNextStartedActivityForResult().intent.getAction());

        // no app can pick: the WebView gets null at once
        shadowOf(activity.getApplication()).checkActivities(true);
        // The callback gets a non-null value first, so a null afterwards proves the callback ran.
        picked.set(new Uri[0]);
        activity.processShowFileChooser(picked::set, false);
        assertNull(picked.get());
    }
}
