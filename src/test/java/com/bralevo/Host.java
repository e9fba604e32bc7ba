package com.bralevo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.bralevo.keystore.AndroidKeyStoreProvider;
import com.bralevo.nativeside.NativeSide;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.xmlParser.JavaXMLParser;
import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The host's part (what Android, the device and Qt do) for the start and the tests. */
public final class Host
{
    /**
     * Android and the device: the granted permissions, Firebase's measurement service and init
     * provider, the key store, the external storage, the shipped config.
     */
    public static void prepare()
    {
        // A device starts Firebase once per process, the tests once per test: the Crashlytics
        // handler of an earlier test's app would end the JVM on its stale sessions' failure.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.VIBRATE);
        // Android binds Firebase's in-app measurement service, whose log tells what it records
        Application app = RuntimeEnvironment.getApplication();
        ComponentName measurement = new ComponentName(app, AppMeasurementService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(measurement,
                Robolectric.setupService(AppMeasurementService.class).onBind(
                new Intent("com.google.android.gms.measurement.START").setComponent(measurement)));
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        FirebaseApp.clearInstancesForTest();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.bralevo.poker.sn.bet365nl.firebaseinitprovider");
        AndroidKeyStoreProvider.register();
        // as on a device, the public folders lie in the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        config(null, null);
    }

    /** Launches PokerActivity with the intent and resumes it. */
    public static ActivityController<PokerActivity> launch(Intent intent)
    {
        return Robolectric.buildActivity(PokerActivity.class, intent).setup();
    }

    /** The native side's first calls once Qt is up. */
    public static void qtStarted(PokerActivity activity)
    {
        activity.setQtApplicationStarted(true);
        activity.setQtNativeModuleInitialized(true);
        ScreenUtils.hideSplashScreen();
    }

    /** Android starts the app, the user answers the notification prompt, the native side comes up. */
    public static PokerActivity start()
    {
        PokerActivity activity = launch(null).get();
        answerPermissions(activity, true);
        qtStarted(activity);
        idle(1000);
        return activity;
    }

    /** Android hands the activity the user's answer to its pending permission request. */
    public static void answerPermissions(Activity activity, boolean grant)
    {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = null;
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                request = next.intent;
            }
        }
        while (shadow.getNextStartedActivity() != null) {
            // the permission screen was started too
        }
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    public static void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The native side's calls so far, one line each. */
    public static List<String> nativeCalls()
    {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeSide.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    /** Waits up to twenty seconds, the main looper running, for what another thread does. */
    public static void await(BooleanSupplier done)
    {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(50);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("still waiting after twenty seconds");
        }
    }

    /** Waits for a log line that another thread writes. */
    public static void await(String tag, String message)
    {
        await(() -> ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.equals(message)));
    }

    /** Reloads the shipped poker_config.xml with one param's value changed (none for null). */
    public static void config(String name, String value)
    {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("poker_config.xml")) {
            String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            if (name != null) {
                xml = xml.replaceFirst("(<param name=\"" + name.replace(".", "\\.") + "\">)[^<]*(</param>)", "$1" + value + "$2");
            }
            JavaXMLParser.getInstance().parseXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
