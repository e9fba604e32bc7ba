/*
 * Hosts a Qt-based Android app in one activity and passes Android platform events to the native
 * side through static helper classes. onCreate shows an overlay splash window and reads feature
 * switches from JavaXMLParser. It records device details for crash reports and hands itself to
 * helper classes, some only when their switch is on. It also parks any launch notification or
 * deeplink intent until setQtNativeModuleInitialized replays it. Two flags set from outside gate
 * the work: lifecycle, back-key and orientation events reach ScreenUtils only after
 * setQtApplicationStarted(true), and push, Batch, deeplink and OAuth intents are delivered only
 * after setQtNativeModuleInitialized(true). A WebView file chooser flow runs from
 * processShowFileChooser through the permission answers to onActivityResult, sharing the pending
 * callback and camera photo path as fields.
 */
package com.bralevo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.batch.android.Batch;
import com.bralevo.adjust.AdjustServices;
import com.bralevo.analitycs.Analytics;
import com.bralevo.batch.BatchPushServices;
import com.bralevo.emarsys.AndroidEmarsys;
import com.bralevo.platform.CrashlyticsHelper;
import com.bralevo.platform.DownloadTask;
import com.bralevo.platform.LocationHelper;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.platform.SystemInfo;
import com.bralevo.xmlParser.JavaXMLParser;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.QtApplication;

public class PokerActivity extends QtActivity
{
    /**
     * Request code for the notification permission prompt; it shares one switch in
     * onRequestPermissionsResult with 1, 2, 3, 120 and 121, so the values must stay distinct.
     */
    public final static int PERMISSION_ACCESS_POST_NOTIFICATIONS = 130;
    /**
     * Overlay view added straight to the WindowManager; null when no splash is shown, which
     * addSplashScreenIfNeeded checks before adding and hideSplashScreen restores after removal.
     */
    private View             mSplashScreen                   = null;
    /**
     * Created with the activity, so it posts to the thread that built the activity; every delayed
     * runnable in this class that touches views or ScreenUtils goes through it, except
     * changeOrientation.
     */
    private Handler			 handler						 = new Handler();
    /**
     * Set through setQtApplicationStarted; while false, resume, pause, back and orientation events
     * are not passed to ScreenUtils, and they are dropped rather than queued.
     */
    private boolean 		 m_bQtApllicationStarted 	     = false;
    /**
     * Set through setQtNativeModuleInitialized; while false, notification, Batch and deeplink
     * intents are parked in the fields below instead of being delivered.
     */
    private boolean 		 m_bQtNativeModuleInitialized	 = false;
    /**
     * Intent parked by the notification or the Batch handler until the native module is ready;
     * both handlers share this one slot, so a later parked intent replaces an earlier one.
     */
    private Intent           m_notificationIntent            = null;
    /**
     * Launch intent parked by handleDeeplinkStartIntent until the native module is ready.
     */
    private Intent           m_deeplinkStartIntent           = null;
    private int				 currentOrientation;
    /**
     * WebView callback waiting for a file chooser answer; set in processShowFileChooser and set
     * back to null once it has been answered.
     */
    private ValueCallback<Uri[]> m_uploadFileCallback        = null;
    /**
     * Target path of the capture photo with a file: prefix, set when startFileChooserIntent
     * creates the file and cleared after each chooser answer.
     */
    private String           m_cameraPhotoPath               = null;
    /**
     * Serves as the camera permission request code and also as the chooser's activity request
     * code; the two uses never clash because permission answers and activity results arrive in
     * different callbacks.
     */
    private final int        FILE_CHOOSER_REQUEST_CODE                    = 120;
    private final int        FILE_CHOOSER_EXTERNAL_STORAGE_REQUEST_CODE   = 121;
    /**
     * Whether the current chooser request may offer the camera; read again when the permission
     * answers for 120 and 121 come back.
     */
    private boolean          m_bIsCaptureEnabled             = false;
    /**
     * A return under this code makes onActivityResult send an OAuth error, whatever the result
     * code.
     */
    private final int 	 	 CUSTOM_TAB_INTENT_REQUEST_CODE  = 150;

    /**
     * Used only below HONEYCOMB_MR2, where the window flag branch is skipped; created on first
     * need and kept for reuse.
     */
    private PowerManager.WakeLock wakeLock_;
    /**
     * The argument is inverted relative to keeping the screen awake: true lets the screen turn off
     * again, false keeps it on. onResume passes false and onPause passes true, so the screen stays
     * awake only while the activity is in the foreground.
     */
    public void enableIdleTimer(boolean enabled)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            if (enabled) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            // The isHeld checks below keep acquire and release from being repeated, since a wake
            // lock that is acquired twice needs two releases.
            if(wakeLock_ == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock_ = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "AppUtils (SCREEN_BRIGHT_WAKE_LOCK)");
            }
            if(wakeLock_ != null) {
                if(enabled)
                {
                    if (wakeLock_.isHeld()) {
                        wakeLock_.release();
                    }
                }
                else
                {
                    if (wakeLock_.isHeld() == false) {
                        wakeLock_.acquire();
                    }
                }
            }
        }
    }

	@Override
    public void onCreate (Bundle savedInstanceState)
    {
		// Added before super.onCreate, so the splash window exists before any of the base class's
		// setup runs; hideSplashScreen removes it later.
		addSplashScreenIfNeeded();
		
        super.onCreate(savedInstanceState);

        // Must come first because every feature switch read below, and in the intent handlers,
        // comes from this parser.
        JavaXMLParser.getInstance().init(getApplication().getApplicationContext());

        // Hardware volume keys then adjust the music stream while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		boolean emarsysOn = false;
		boolean ezpushOn = false;
		boolean batchPushOn = false;
        
        // Device and display details become crash-report keys; any exception here is printed and
        // startup goes on.
        try
        {
            CrashlyticsHelper.setString("kernel", System.getProperty("os.version"));
            CrashlyticsHelper.setString("Build.DEVICE", Build.DEVICE);
            CrashlyticsHelper.setString("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
            CrashlyticsHelper.setString("Build.VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
            CrashlyticsHelper.setString("Build.VERSION.SDK", Build.VERSION.SDK);
            CrashlyticsHelper.setString("Build.BOARD", Build.BOARD);
            CrashlyticsHelper.setString("Build.BOOTLOADER", Build.BOOTLOADER);
            CrashlyticsHelper.setString("Build.BRAND", Build.BRAND);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // Each ABI gets its own key; a device listing two ABIs yields
                // Build.SUPPORTED_ABIS[0] and Build.SUPPORTED_ABIS[1].
                for (int i=0; i< Build.SUPPORTED_ABIS.length; i++)
                {
                    CrashlyticsHelper.setString("Build.SUPPORTED_ABIS[" + i + "]", Build.SUPPORTED_ABIS[i]);
                }
            }
            else
            {
                // Below Lollipop, SUPPORTED_ABIS does not exist, so the two older ABI fields are
                // recorded instead.
                CrashlyticsHelper.setString("Build.CPU_ABI", Build.CPU_ABI);
                CrashlyticsHelper.setString("Build.CPU_ABI2", Build.CPU_ABI2);
            }
            CrashlyticsHelper.setString("Build.DISPLAY", Build.DISPLAY);
            CrashlyticsHelper.setString("Build.FINGERPRINT", Build.FINGERPRINT);
            CrashlyticsHelper.setString("Build.HARDWARE", Build.HARDWARE);
            CrashlyticsHelper.setString("Build.HOST", Build.HOST);
            CrashlyticsHelper.setString("Build.ID", Build.ID);
            CrashlyticsHelper.setString("Build.MANUFACTURER", Build.MANUFACTURER);
            CrashlyticsHelper.setString("Build.MODEL", Build.MODEL);
            CrashlyticsHelper.setString("Build.PRODUCT", Build.PRODUCT);
            CrashlyticsHelper.setString("Build.SERIAL", Build.SERIAL);
            CrashlyticsHelper.setString("Build.TAGS", Build.TAGS);
            CrashlyticsHelper.setString("Build.TYPE", Build.TYPE);
            CrashlyticsHelper.setString("Build.UNKNOWN", Build.UNKNOWN);
            CrashlyticsHelper.setString("Build.USER", Build.USER);

            DisplayMetrics dismetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dismetrics);
            CrashlyticsHelper.setFloat("displayMetrics.density", dismetrics.density );
            CrashlyticsHelper.setInt("displayMetrics.densityDpi", dismetrics.densityDpi );
            CrashlyticsHelper.setFloat("displayMetrics.scaledDensity", dismetrics.scaledDensity );
            CrashlyticsHelper.setInt("displayMetrics.heightPixels", dismetrics.heightPixels );
            CrashlyticsHelper.setInt("displayMetrics.widthPixels", dismetrics.widthPixels );
            CrashlyticsHelper.setFloat("displayMetrics.xdpi", dismetrics.xdpi);
            CrashlyticsHelper.setFloat("displayMetrics.ydpi", dismetrics.ydpi);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        PokerLog.i(getClass().getName(), "Package Name: " + getApplicationContext().getPackageName());
        PokerLog.i(getClass().getName(), "__onCreate()"); 
        if (getIntent() != null && getIntent().getExtras() != null) {
            PokerLog.i(getClass().getName(), "__onCreate2()" + getIntent().getExtras().toString());
        }
		// These switches decide which helpers receive this activity and whether the notification
		// permission is requested below.
		emarsysOn = JavaXMLParser.getInstance().GetXMLValueAsBool("emarsys.on");
        
		if (emarsysOn == true)
			AndroidEmarsys.setMainActivity(this);

		ezpushOn = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.ezpush.on");
		batchPushOn = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on");

        Analytics.setMainActivity(this);
        ScreenUtils.setMainActivity(this);
        SystemInfo.setMainActivity(this);
        DownloadTask.setMainActivity(this);
        LocationHelper.setMainActivity(this);
		if (batchPushOn == true)
        	BatchPushServices.setMainActivity(this);
 
        // Tablets (isTablet returning 1) follow the sensor between both landscape rotations; all
        // other devices are locked to portrait.
        if (ScreenUtils.isTablet() == 1)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Fullscreen window setup for devices before KitKat
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            // Asks the content view to lay out again so it is measured under the changed
            // fullscreen flags.
            getWindow().findViewById(Window.ID_ANDROID_CONTENT).requestLayout();
        }

        setStatusBarTranslucent(true);

		// When a Batch payload is found, the other two handlers are skipped, so a Batch push is
		// not also treated as a plain notification or deeplink.
		boolean batchNotificationHandled = false;

		// Unless setQtNativeModuleInitialized has already run, these handlers only park the launch
		// intent for later replay.
		if (getIntent() != null) {
			if (batchPushOn == true)
				batchNotificationHandled = handleBatchCustomPayload(getIntent());

			if (!batchNotificationHandled) {
				handleNotificationIntent(getIntent());
				handleDeeplinkStartIntent(getIntent());
			}
		}

		// From API 33 (TIRAMISU) notifications need a runtime grant; it is asked for only when at
		// least one push service is on, and the answer is only logged.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				&& (emarsysOn || ezpushOn || batchPushOn))
		{
			Log.i(getClass().getName(), "===== PokerActivity request POST_NOTIFICATIONS permission");

			ActivityCompat.requestPermissions(this, new String[]{
							Manifest.permission.POST_NOTIFICATIONS},
					PERMISSION_ACCESS_POST_NOTIFICATIONS);
		}

		if(JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.on"))
		{
			AdjustServices.setMainActivity(this);
		}
    }

	/**
	 * Reads a layout id from this activity's manifest meta-data under
	 * android.app.splash_screen_layout and adds the inflated view as a separate full-screen window
	 * above the activity's content. Nothing is added when the key is absent or a splash is already
	 * held. A missing meta-data bundle makes the lookup throw, which is printed and ignored like
	 * any other failure.
	 */
	public void addSplashScreenIfNeeded() {
		try {
			Log.i(getClass().getName(), "addSplashScreenIfNeeded");
			PackageManager pm = getPackageManager();
			ActivityInfo activityInfo = pm.getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
			if (mSplashScreen == null && activityInfo.metaData.containsKey("android.app.splash_screen_layout")) {
				Log.i(getClass().getName(), "splash screen is going to be created");
				mSplashScreen = this.getLayoutInflater().inflate(activityInfo.metaData.getInt("android.app.splash_screen_layout"), null);
				Log.i(getClass().getName(), "splash screen is going to be added");
				final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.gravity = Gravity.TOP;
				params.x = 0;
				params.y = 0;
				params.height = WindowManager.LayoutParams.MATCH_PARENT;
				params.width = WindowManager.LayoutParams.MATCH_PARENT;
				// The overlay takes no focus and no touches, so input reaches the activity beneath
				// it, and it keeps the screen on while attached.
				params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				params.format = PixelFormat.TRANSLUCENT;
				params.windowAnimations = 0;

				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// getParent is null only while the view is not attached; WindowManager rejects
				// adding a view that is already attached.
				if (mSplashScreen != null && mSplashScreen.getParent() == null) {
					Log.i(getClass().getName(), "Add splash screen to view");
					windowManager.addView(mSplashScreen, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Overrides the base class hook; the splash stays another 1000 ms, then is made invisible and
	 * removed from the window manager.
	 */
	@Override
	public void hideSplashScreen() {
		
		//Delay hiding the splash by 1 sec
		handler.postDelayed(new Runnable() {
			public void run() {
				PokerLog.i(getClass().getName(), "splash screen is going to be hidden"); 
				if (mSplashScreen != null) {
					mSplashScreen.setVisibility(View.INVISIBLE);
					WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
						//Make sure we have view to delete
						if (windowManager != null && mSplashScreen.getParent() != null) {
							windowManager.removeView(mSplashScreen);
							// Clearing the field marks the splash as gone, so a second
							// hideSplashScreen call finds null and does nothing.
							mSplashScreen = null;
						PokerLog.i(getClass().getName(), "splash screen removed from view");
					}
				}
			}}, 1000); 
	}    
    
    /**
     * Focus changes can bring the system bars back, so immersive mode is applied again on each
     * change.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        PokerLog.i(getClass().getName(), "[PokerActivity] onWindowFocusChanged: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        
        hideNavigationButtons();
    }
        
    /**
     * On KitKat and later, hides the status and navigation bars in sticky immersive mode, where a
     * swipe shows them briefly and they hide again on their own. Called from onResume and on every
     * focus change.
     */
    @SuppressLint("NewApi")
	public void hideNavigationButtons() {
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            try
            {
            	
                View decorView = getWindow().getDecorView(); 
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|
                                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                                View.SYSTEM_UI_FLAG_LOW_PROFILE |
                                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

                // The listener calls this method again on each visibility change, which re-applies
                // the flags and replaces the listener with an equal one.
                decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {

                        hideNavigationButtons();

                    }
                });
            }
            catch (Exception e)
            {
                PokerLog.e(getClass().getName(), e.getMessage());
            }
        }
                
    }
    
    /**
     * Applies an ActivityInfo orientation after delay milliseconds, e.g.
     * (SCREEN_ORIENTATION_PORTRAIT, 500) switches half a second later. new Handler() binds to the
     * calling thread's Looper, so the caller must be on a thread that has one.
     */
    public void changeOrientation(final int orientation, int delay)
    {

        new Handler().postDelayed(new Runnable() {
            public void run() {
            	setRequestedOrientation(orientation);
            }
        }, delay);
    }
    
    /**
     * Handles two kinds of intent content. An OAuth redirect, a data string containing oauth, is
     * passed to ScreenUtils 1000 ms later, only when the native module is ready and
     * mobile.oauth.intent.enabled is on; one arriving earlier is not parked. A push tap, marked by
     * a non-empty sNotificationID extra, is sent to handlePushNotificationClicked with its
     * deeplink turned into htcmd: form, or parked in m_notificationIntent until the module is
     * ready. Exceptions are printed and swallowed.
     */
    protected void handleNotificationIntent(Intent intent)
    {
		try
		{
            boolean oauthEnabled = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.oauth.intent.enabled");
            if (m_bQtNativeModuleInitialized && oauthEnabled && intent != null && intent.getDataString() != null) {
                final String sOAuthResponseUrl = intent.getDataString();
                if (sOAuthResponseUrl != null) {
                    Log.e("====== PokerMessagingServices handleNotificationIntent", "data string received");
                }
                if (sOAuthResponseUrl != null && !sOAuthResponseUrl.isEmpty() && sOAuthResponseUrl.contains("oauth")) {

                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Log.e("====== PokerMessagingServices handleNotificationIntent", "send oauth response");
                            ScreenUtils.getInstance().handleOAuthResponse(sOAuthResponseUrl);
                        }
                    }, 1000);
                }
            }

			Log.e("====== PokerMessagingServices", "handleNotificationIntent");
			if (intent != null && intent.getExtras() != null)
			{
                String sNotificationID = null;
                String sDeeplink = null;

				// Only intents with a non-empty sNotificationID are treated as push taps; other
				// extras are ignored here.
				sNotificationID = intent.getStringExtra("sNotificationID");
				if (sNotificationID != null && !sNotificationID.isEmpty()) {
					Log.e("====== PokerMessagingServices handleNotificationIntent notification id", sNotificationID);

		            if (m_bQtNativeModuleInitialized)
		            {
                        sDeeplink = intent.getStringExtra("sDeepLink");

                        if (sDeeplink != null && !sDeeplink.isEmpty()) {
                            Log.e("====== PokerMessagingServices handleNotificationIntent", sDeeplink);
                            int iPosition = sDeeplink.indexOf(".deeplink://");
                            if (iPosition > 0) {
                                String sTemp = sDeeplink.substring(0,iPosition + 12);
                                sDeeplink = sDeeplink.replace(sTemp, "");
                            } else {
                                sDeeplink = null;
                            }
                        }

                        if (sDeeplink != null && !sDeeplink.isEmpty())
                        {
								final String sFinalDeeplink = "htcmd:" + sDeeplink;
                            Log.e("====== PokerMessagingServices handleNotificationIntent final deeplink", sFinalDeeplink);

                            ScreenUtils.getInstance().handlePushNotificationClicked(sNotificationID, sFinalDeeplink);

                        }
                        else
						{
                            Log.e("====== PokerMessagingServices handleNotificationIntent deeplink", "empty");

                            // A tap without a usable deeplink is still reported, with an empty
                            // link, so the native side still receives the notification id.
                            ScreenUtils.getInstance().handlePushNotificationClicked(sNotificationID, "");
                        }
                        // Clears the parked intent so setQtNativeModuleInitialized does not
                        // deliver it a second time.
                        m_notificationIntent = null;

		            }
		            else
		            {
		                // Kept until setQtNativeModuleInitialized(true) passes this same intent
		                // back into this method.
		                m_notificationIntent = intent;
		            }
       		}// sNotificationID != null
			}// intent != null
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
    }


	/**
	 * Delivers an app-link launch. The configured mobile.deeplink.scheme, with :// added when
	 * absent, is searched for in the intent's data URI, and the text after it is sent as
	 * htcmd:<rest> with an empty notification id. Before the native module is ready the intent is
	 * parked in m_deeplinkStartIntent instead, and URIs without the scheme are ignored.
	 */
	protected void handleDeeplinkStartIntent(Intent intent)
	{
		try
		{


			String sDeeplinkScheme = null;
			sDeeplinkScheme = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.deeplink.scheme");
			if (sDeeplinkScheme != null && !sDeeplinkScheme.isEmpty() && !sDeeplinkScheme.contains("://")){
				sDeeplinkScheme += "://";
			}

			Log.e("====== PokerActivity handleDeeplinkStartIntent scheme " , sDeeplinkScheme);

			if (sDeeplinkScheme != null && !sDeeplinkScheme.isEmpty() &&
					intent != null && intent.getData() != null)
			{
				String sURI = intent.getData().toString();
				// contains accepts the scheme anywhere in the URI, not only at its start; the cut
				// below drops everything up to its first occurrence.
				if (sURI != null && !sURI.isEmpty() && sURI.contains(sDeeplinkScheme))
				{

					if (m_bQtNativeModuleInitialized)
					{
						String sDeeplink = null;
						Log.e("====== PokerActivity handleDeeplinkStartIntent", sURI);
						int iPosition = sURI.indexOf(sDeeplinkScheme);
						if (iPosition >= 0)
						{
							String sTemp = sURI.substring(0,iPosition + sDeeplinkScheme.length());
							sDeeplink = sURI.replace(sTemp, "");
						}

						if (sDeeplink != null && !sDeeplink.isEmpty())
						{
							final String sFinalDeeplink = "htcmd:" + sDeeplink;

							Log.e("====== PokerActivity handleDeeplinkStartIntent final deeplink", sFinalDeeplink);

							ScreenUtils.getInstance().handlePushNotificationClicked("", sFinalDeeplink);

						}
						else
						{
							Log.e("====== PokerActivity handleDeeplinkStartIntent deeplink", "empty");

							ScreenUtils.getInstance().handlePushNotificationClicked("", "");
						}
						m_deeplinkStartIntent = null;

					}
					else
					{
						m_deeplinkStartIntent = intent;
						return;
					}
				}// sURI contains scheme
			}// intent != null
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Looks for a Batch push payload bundle under batchPushPayload. Its com.batch entry is parsed
	 * as JSON, and the link under key l, when it contains the configured scheme, is cut after the
	 * scheme and sent as htcmd:<rest>, as in handleDeeplinkStartIntent. Once the bundle is found
	 * the method returns true, even when no link was sent or the module was not ready, so callers
	 * skip the plain handlers. Before readiness the intent is parked in m_notificationIntent.
	 */
	protected boolean handleBatchCustomPayload(Intent intent)
	{
		boolean bBatchPayloadFound = false;
		try
		{
			String sDeeplinkScheme = null;
			sDeeplinkScheme = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.deeplink.scheme");
			if (sDeeplinkScheme != null && !sDeeplinkScheme.isEmpty() && !sDeeplinkScheme.contains("://")){
				sDeeplinkScheme += "://";
			}

			Log.e("====== PokerActivity handleBatchCustomPayload", "enter");
			Bundle batchPayloadBundle = intent.getBundleExtra("batchPushPayload");
			if (batchPayloadBundle != null) {
				Log.e("====== PokerActivity handleBatchCustomPayload", "enter payload");

				bBatchPayloadFound = true;

				if (m_bQtNativeModuleInitialized) {
					String batchCustomPayload = null;
					String batchDeeplink = null;

					batchCustomPayload = batchPayloadBundle.getString("com.batch");
					if (batchCustomPayload != null && !batchCustomPayload.isEmpty())
					{
						// Malformed JSON throws JSONException, which the catch below prints; the
						// method still returns true because the flag is already set.
						JSONObject customPayloadJsonObject = new JSONObject(batchCustomPayload);
						if (customPayloadJsonObject.has("l"))
							batchDeeplink =  customPayloadJsonObject.getString("l");

						// A payload without l, or whose link lacks the scheme, sends nothing at
						// all, unlike handleNotificationIntent, which reports taps with an empty
						// link.
						if (batchDeeplink != null && !batchDeeplink.isEmpty() && batchDeeplink.contains(sDeeplinkScheme))
						{
							Log.e("====== PokerActivity handleBatchCustomPayload deeplink:", batchDeeplink);
							String sDeeplink = null;
							int iPosition = batchDeeplink.indexOf(sDeeplinkScheme);
							if (iPosition >= 0) {
								String sTemp = batchDeeplink.substring(0, iPosition + sDeeplinkScheme.length());
								sDeeplink = batchDeeplink.replace(sTemp, "");
							}

							if (sDeeplink != null && !sDeeplink.isEmpty()) {
								final String sFinalDeeplink = "htcmd:" + sDeeplink;
								Log.e("====== PokerActivity handleDeeplinkStartIntent batch final deeplink", sFinalDeeplink);

								ScreenUtils.getInstance().handlePushNotificationClicked("", sFinalDeeplink);

							}

						}
					}

					// Cleared whether or not a link was sent, so a replay does not process the
					// same payload again.
					m_notificationIntent = null;
				} else {
					m_notificationIntent = intent;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return bBatchPayloadFound;
	}

    /**
     * Handles intents delivered to the already running activity, after Analytics has seen them.
     * With Batch on, the intent goes to the Batch SDK and then to the Batch handler; otherwise it
     * goes to handleNotificationIntent. handleDeeplinkStartIntent is not called from here.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
    	PokerLog.i(this.getClass().getName(), "onNewIntent()");
        super.onNewIntent(intent);

        Analytics.onNewIntent(this, intent);

		if(JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on"))
		{
			Batch.onNewIntent(this, intent);
			// The return value is not used here, so an intent without a Batch payload is not
			// passed on to handleNotificationIntent.
			handleBatchCustomPayload(intent);
		}
		else {
			handleNotificationIntent(intent);
		}
    }
    
    @Override
    public void onResume()
    {
    	PokerLog.i(this.getClass().getName(), "onResume()");
		super.onResume();
        
        // The user is back from the app settings screen, so the flag is reset and location is
        // requested again with listener id 0.
        if (LocationHelper.m_bAppSettingsOpened)
        {
            LocationHelper.m_bAppSettingsOpened = false;
            LocationHelper.requestLocation(0);
        }   

        try
        {
            // Sets the window background to black on each resume; a failure is only printed.
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        Analytics.onResume(this);

        // ScreenUtils hears about resume and pause only after setQtApplicationStarted(true).
        if (m_bQtApllicationStarted)
        {
            ScreenUtils.getInstance().onResume();
        }

        hideNavigationButtons();
        // false keeps the screen on while in the foreground; onPause passes true to let it sleep
        // again.
        enableIdleTimer(false);
        
    }

    @Override
    public void onPause()
    {
    	PokerLog.i(this.getClass().getName(), "onPause()");
    	super.onPause();

        if (m_bQtApllicationStarted) {
            ScreenUtils.getInstance().onPause();
        }

        enableIdleTimer(true);
    }

    @Override
    public void onStop() {
    	PokerLog.i(this.getClass().getName(), "onStop()");
    	super.onStop();


	}

	@Override
	public void onStart() {
		PokerLog.i(this.getClass().getName(), "onStart()");
		super.onStart();


	}

	/**
	 * Ends the whole process, so all static state, including that of the helper classes, starts
	 * fresh on the next launch.
	 */
	@Override
	protected void onDestroy() {
		PokerLog.i(this.getClass().getName(), "onDestroy()");
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Back presses go only to the native side; super is not called, so back alone does not finish
	 * this activity, and before Qt has started a press does nothing.
	 */
	@Override
	public void onBackPressed()
	{
		if (m_bQtApllicationStarted)
		{
			PokerLog.i(this.getClass().getName(), "onBackPressed()");			
	    	ScreenUtils.getInstance().onBackButton();
        }
	}

	/**
	 * The back key is consumed here even before Qt has started, so its default handling does not
	 * run; all other keys take the default path.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {       	
        	if (m_bQtApllicationStarted)
        	{
	        	PokerLog.i(this.getClass().getName(), "back onKeyDown()");
	        	ScreenUtils.getInstance().onBackButton();
        	}
        	
            return true;
        }
        else
        {
        	return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Gives QtApplication's delegate the new configuration first, then the base class through
     * super_onConfigurationChanged, and forwards cfg.orientation to ScreenUtils once Qt has
     * started. The landscape and portrait checks below only log.
     */
    @Override
    public void onConfigurationChanged (Configuration cfg)
    {
    	try
    	{
    		QtApplication.InvokeResult res = QtApplication.invokeDelegate(cfg);
    		if (res.invoked) {
    			PokerLog.i(this.getClass().getName(), "QtApplication.invokeDelegate called");
    		}
    		
	    	PokerLog.i(this.getClass().getName(), "onConfigurationChanged()");
	    	
			super_onConfigurationChanged(cfg);
			
			if (m_bQtApllicationStarted)
			{
				ScreenUtils.getInstance().onOrientation(cfg.orientation);
			}
			
            if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                PokerLog.i(this.getClass().getName(), "===== MOBILE ANDROID LANDSCAPE");
            }
            else if(cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                PokerLog.i(this.getClass().getName(), "===== MOBILE ANDROID PORTRAIT");
            }
            
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    		PokerLog.i(this.getClass().getName(), "[Android Exception] onConfigurationChanged()");
    	}
    }
    
	/**
	 * Routes each runtime-permission answer by request code, and only on API 23 and later. Codes 1
	 * to 3 serve downloads and location, 120 and 121 the file chooser chain, and 130 the
	 * notification prompt. Each check tests grantResults.length first, so an empty array, as sent
	 * when a request is interrupted, is treated as not granted.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            switch (requestCode)
            {
                case 1: // download write storage permission
                    {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                            DownloadTask.downloadFromUrl();
                        }
                        else
                        {
                            // The waiting download listener is told of the failure through its
                            // last requested id.
                            DownloadTask.notifyEndDownload("Download error: Permission was not granted", DownloadTask.lastRequstedListenerId);
                        }
                        return;
                    }
                case 2: // coarse location permission
                    {
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                            PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_COARSE_LOCATION PERMISSION_GRANTED");
                            LocationHelper.requestLocation(LocationHelper.lastRequstedListenerId);
                        }
                        else
                        {
                            PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_COARSE_LOCATION permission denied");
                            // A denied coarse location request is asked again after 1000 ms
                            // through LocationHelper.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    LocationHelper.requestPermission();
                                }
                            }, 1000);
                        }
                        return;
                    }
                case 3: // fine location permission
                    {
                        // A grant at index 0 or at index 1 is enough; e.g. only the second
                        // permission of the request granted still starts the location request.
                        if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED))
                        {
                            PokerLog.i(getClass().getName(), "LOCATION PERMISSION_GRANTED");
                            LocationHelper.requestLocation(LocationHelper.lastRequstedListenerId);
                        }
                        else
                        {
                            PokerLog.i(getClass().getName(), "Location permission denied");
                            // While a permission rationale still applies, the request is repeated
                            // after 1000 ms. When neither does, the user denied it for good and is
                            // asked to approve location through LocationHelper.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION))
                            {
                                PokerLog.i(getClass().getName(), "Location denied");
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        LocationHelper.requestPermission();
                                    }
                                }, 1000);

                            }
                            else
                            {
                                PokerLog.i(getClass().getName(), "Location denied forever");
                                LocationHelper.notifyUserToAppoveLocation();
                            }
                        }
                        return;
                    }
                // Reached after the camera prompt from processShowFileChooser. When capture is on
                // and storage write is not yet granted, a second prompt is chained under 121 and
                // the chooser waits for that answer. Otherwise capture is offered only if the
                // camera was granted; e.g. camera denied gives res false and a plain content
                // picker.
                case FILE_CHOOSER_REQUEST_CODE:
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            if(m_bIsCaptureEnabled)
                            {
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                                {
                                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, FILE_CHOOSER_EXTERNAL_STORAGE_REQUEST_CODE);
                                    return;
                                }
                            }
                        }

                        boolean res = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && m_bIsCaptureEnabled);
                        startFileChooserIntent(res);
                        return;
                    }
                case FILE_CHOOSER_EXTERNAL_STORAGE_REQUEST_CODE:
                    {
                        // As under 120, capture also needs the camera permission.
                        boolean res = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && m_bIsCaptureEnabled
                                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
                        // Here capture needs the storage grant plus a current camera grant; e.g.
                        // storage granted but camera denied opens the plain picker.
                        startFileChooserIntent(res);
                        return;
                    }
				// The answer is only logged; nothing else depends on it.
				case PERMISSION_ACCESS_POST_NOTIFICATIONS:
					{
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

							if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
								Log.i(getClass().getName(), "===== PokerActivity POST_NOTIFICATIONS permission granted");
							}
							else
								{
								Log.i(getClass().getName(), "===== PokerActivity POST_NOTIFICATIONS permission not granted");
							}
						}

						// Codes not listed in this switch, and this one, fall out of it with no
						// further action.
						break;
					}
            }
        }
    }

    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        try
        {
		    // Called with true from onCreate; any failure to change the flag is printed and
		    // ignored.
		    if (makeTranslucent) {
		        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    } else {
		        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		    }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

    /**
     * Called from outside once Qt is up. This flag gates the ScreenUtils calls for lifecycle, back
     * key and orientation, and Analytics is given the same state.
     */
    public void setQtApplicationStarted(boolean a_started)
    {
        m_bQtApllicationStarted = a_started;

        PokerLog.i(getClass().getName(), "QtApllicationStarted: " + m_bQtApllicationStarted);
        
        Analytics.setQtApplicationStarted(a_started);
    }

	/**
	 * Marks the native module ready and replays intents parked while it was not. With Batch on, a
	 * parked intent is first offered to the Batch handler; only if that finds no payload are the
	 * plain notification and deeplink intents delivered, so a Batch hit leaves
	 * m_deeplinkStartIntent parked. Passing false clears the flag, and any parked intents replayed
	 * here are parked again.
	 */
	public void setQtNativeModuleInitialized(boolean a_started)
	{
		m_bQtNativeModuleInitialized = a_started;

		PokerLog.i(getClass().getName(), "QtNativeModuleInitialized: " + m_bQtNativeModuleInitialized);

		boolean batchPushOn = false;
		boolean batchNotificationHandled = false;

		batchPushOn = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on");

		if (batchPushOn == true && m_notificationIntent != null)
			batchNotificationHandled = handleBatchCustomPayload(m_notificationIntent);

		if (!batchNotificationHandled) {
			if (m_notificationIntent != null)
				handleNotificationIntent(m_notificationIntent);

			if (m_deeplinkStartIntent != null)
				handleDeeplinkStartIntent(m_deeplinkStartIntent);
		}
	}
	
	/**
	 * Handles three kinds of return. Any return from request 150 posts an OAuth error to
	 * ScreenUtils 2000 ms later, whatever resultCode says, when the native module is ready and
	 * OAuth intents are on. A successful file chooser return passes its data on, and any other
	 * chooser return answers the WebView with null.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{	
    	PokerLog.i(getClass().getName(), "QtApplication::onActivityResult resultCode: " + resultCode);
    	PokerLog.i(getClass().getName(), "QtApplication::onActivityResult requestCode: " + requestCode);
    	
        super.onActivityResult(requestCode, resultCode, data);
        
        try
        {
	    	if(requestCode == CUSTOM_TAB_INTENT_REQUEST_CODE) {
	    		
	    		boolean oauthEnabled = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.oauth.intent.enabled");
	    		
	    		if (m_bQtNativeModuleInitialized && oauthEnabled)
	    		{
		    		handler.postDelayed(new Runnable() {
		                public void run() {
		                	PokerLog.i(getClass().getName(), "QtApplication::onActivityResult oauth send");
		                    ScreenUtils.getInstance().handleOAuthErrorReceived("unknown", "The operation wasnt completed");
		                }
		                }, 2000);
	    		}	    		
	    	}
	    	else if (resultCode == RESULT_OK && requestCode == FILE_CHOOSER_REQUEST_CODE && m_uploadFileCallback != null)
	    	{
                processFileChooserActivityResult(data);
	    	}
	    	else if (requestCode == FILE_CHOOSER_REQUEST_CODE && m_uploadFileCallback != null)
	    	{
                // A null answer tells the WebView the choice was cancelled, so it can open a
                // chooser again later.
                m_uploadFileCallback.onReceiveValue(null);
                m_uploadFileCallback = null;
                m_cameraPhotoPath = null;
	    	}
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }        
	}
	
	/**
	 * Entry point for WebView file chooser requests. The callback is kept until onActivityResult
	 * answers it, or answered at once when no picker can start. When capture is wanted on API 23+,
	 * camera permission is checked first.
	 */
	public void processShowFileChooser(ValueCallback<Uri[]> a_uploadFilecallback, boolean a_bIsCaptureEnabled)
	{
        // A new request replaces any callback still waiting from an earlier one.
        m_bIsCaptureEnabled = a_bIsCaptureEnabled;
        m_uploadFileCallback = a_uploadFilecallback;

        // Below API 23 the camera needs no runtime grant, so the chooser starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && m_bIsCaptureEnabled)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, FILE_CHOOSER_REQUEST_CODE);
            }
            else
            {
                startFileChooserIntent(m_bIsCaptureEnabled);
            }
        }
        else
        {
            startFileChooserIntent(m_bIsCaptureEnabled);
        }
	}
	
	/**
	 * Builds the picker intents and starts one of them under request 120, which onActivityResult
	 * routes to the chooser handling. With a_bStartCaptureIntent false only the content picker
	 * opens. With true, the camera opens alone, or inside a chooser next to the picker when
	 * mobile.android.file.chooser.enable.options is on. If starting throws, the WebView callback
	 * is answered with null at once.
	 */
	public void startFileChooserIntent(boolean a_bStartCaptureIntent)
	{
		try
		{
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            String[] mimeTypes = {"image/*", "application/pdf"};
            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("*/*");
            contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);


            // Create the File where the photo should go
            File photoFile = null;
            try {
                // The photo file is created even when capture will not be offered;
                // processFileChooserActivityResult tells the cases apart by the file's size.
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The file: prefix is kept for Uri.parse later and stripped again to read the file
                // length.
                m_cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                // From API 24 (N) the camera gets a FileProvider content Uri with the package name
                // as its authority; older releases pass the plain file Uri.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                                ? Uri.fromFile(photoFile)
                                : FileProvider.getUriForFile(PokerActivity.this, getPackageName(), photoFile));
            }
            
            Intent finalImageIntent = null;
            if(a_bStartCaptureIntent)
            {
            	if(JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.android.file.chooser.enable.options"))
            	{
            		Intent[] extraIntents = new Intent[]{ captureIntent };
                	finalImageIntent = new Intent(Intent.ACTION_CHOOSER);
            		finalImageIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
            		finalImageIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);

            		startActivityForResult(finalImageIntent, FILE_CHOOSER_REQUEST_CODE);
            	}
            	else
            	{
            		startActivityForResult(captureIntent, FILE_CHOOSER_REQUEST_CODE);
            	}
            	
            }
            else
            {
            	startActivityForResult(contentSelectionIntent, FILE_CHOOSER_REQUEST_CODE);
            }
		}
        catch(Exception e)
		{
			e.printStackTrace();
			// Nothing was started, so the WebView's callback is answered here.
			if (m_uploadFileCallback != null)
			{
				m_uploadFileCallback.onReceiveValue(null);
				m_uploadFileCallback = null;
			}
			m_cameraPhotoPath = null;
		}
	}
	
    /**
     * Chooses what the WebView receives. A camera file longer than 0 bytes wins, since
     * createTempFile leaves it empty until the camera writes to it. Otherwise the single data Uri
     * is used, or each ClipData item for multi-select; e.g. three picked images give a
     * three-element array. When no source yields anything the array stays empty, and with neither
     * data nor a photo path nothing is sent.
     */
    private void processFileChooserActivityResult(Intent data)
    {
    	if(data != null || m_cameraPhotoPath != null)
    	{
    		long result = 0;
            try
            {
                if(m_cameraPhotoPath != null)
                {
                    String sFilePath = m_cameraPhotoPath.replace("file:", "");
                    File file = new File(sFilePath);
                    // length is 0 for an empty or missing file, so a cancelled capture falls
                    // through to the picker results.
                    result = file.length();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

	    	int count = 0;
	    	ClipData clipData = null;
            if(data != null)
            {
                try
                {
                    clipData = data.getClipData();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                if(clipData == null && data != null && data.getDataString() != null)
                {
                	count = data.getDataString().length();
                }
                else if(clipData != null)
                {
                    count = clipData.getItemCount();
                }
            }
            
		    Uri[] results = new Uri[count];
		    
            if(result > 0)
            {
                if(m_cameraPhotoPath != null)
                {
                    PokerLog.i(getClass().getName(), "QtApplication::FileChooserActivityResult camera: " + m_cameraPhotoPath);
                    results = new Uri[]{Uri.parse(m_cameraPhotoPath)};
                }
            }
            else
            {
                if(data != null && data.getClipData() == null && data.getDataString() != null)
                {
                    PokerLog.i(getClass().getName(), "QtApplication::FileChooserActivityResult data string: " + data.getDataString());
                    results = new Uri[]{Uri.parse(data.getDataString())};
                }
                else if(clipData != null)
                {
                    // results was sized from the ClipData item count above, so each index fits.
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
            }

	        PokerLog.i(getClass().getName(), "QtApplication::FileChooserActivityResult");
	        // The callback is answered once and dropped together with the photo path, so the next
	        // chooser request starts with no leftover state.
	        m_uploadFileCallback.onReceiveValue(results);
	        m_uploadFileCallback = null;
            m_cameraPhotoPath = null;
    	}
    }
    
    /**
     * Creates an empty .jpg in the shared Pictures directory, named JPEG_ plus a yyyyMMdd_HHmmss
     * stamp and an underscore, followed by a suffix File.createTempFile generates, so two photos
     * in the same second still get distinct files. An IOException reaches startFileChooserIntent,
     * which then builds the capture intent without an output file.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }


}
