/*
 * Bridges an Android host activity and native code. Static helpers use an activity stored by
 * setMainActivity to read display size, density, rotation and tablet size, to open URLs, set
 * WebView cookies, run the in-app review flow and exit. Instance methods pass lifecycle, back
 * button, push and OAuth events straight to native methods. setMainActivity must run before the
 * static helpers, since most of them dereference the stored activity without a null check. The
 * review flow reports each failure back to native code through
 * cppOnHandleAppReviewFailedOpenGooglePlay.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;
import android.webkit.CookieManager;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ScreenUtils
{
	/**
	 * Lazily created singleton; volatile so a thread that passes the unlocked first check in
	 * getInstance sees a fully constructed object.
	 */
	private static volatile ScreenUtils instance = null;
	private ScreenUtils()
	{
	}

	public static ScreenUtils getInstance()
	{
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from each creating one.
		if (instance == null) {
			synchronized (ScreenUtils.class) {
				if (instance == null) {
					instance = new ScreenUtils();
				}
			}
		}
		return instance;
	}

	/**
	 * Starts true and is then set by onResume and onPause, so it reflects the last lifecycle
	 * callback forwarded here.
	 */
	public static boolean isForeground = true;

	/**
	 * Shared by every static helper; stays null until setMainActivity is called.
	 */
	private static Activity mainActivity_;

	private static Activity _getMainActivity()
	{
		if (null != mainActivity_)
		{
			return mainActivity_;
		}
		return null;
	}
	/**
	 * Runs the launch on the UI thread and blocks the caller for up to five seconds. Returns true
	 * only if startActivity returned without throwing within that time; returns false when no
	 * activity is stored, when any exception occurs, or on timeout.
	 */
	public static boolean openUrl(final String url)
	{
	    PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl(" + url + ") ");
		
		if (_getMainActivity() == null) {
		    return false;
		}

        FutureTask<Boolean> openUrlTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                boolean result = false;
                try {
					// The scheme is chosen by prefix. A mailto URL becomes an ACTION_SEND email
					// with to, cc, subject and body taken from the parsed URL, so
					// "mailto:?subject=Hi" sends subject "Hi". A tel URL opens the dialer with the
					// number filled in but does not place the call. Anything else goes to
					// ACTION_VIEW.
					if(url.startsWith("mailto:")){
						MailTo mt = MailTo.parse(url);
						Intent i = new Intent(Intent.ACTION_SEND);
						i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
						i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
						i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
						i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
						// The message/rfc822 type limits the chooser to apps that handle email
						// messages.
						i.setType("message/rfc822");
						_getMainActivity().startActivity(i);
					}else if(url.startsWith("tel:")){
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						_getMainActivity().startActivity(intent);
					}else{
					    PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl2(" + url + ") ");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						_getMainActivity().startActivity(intent);
					}
                    // Reached only if startActivity did not throw; for example, an
                    // ActivityNotFoundException when no app handles the intent leaves the result
                    // false.
                    result = true;
                } 
                catch (Exception e) 
                {
                    PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl Exception startActivity: " + e.getMessage());
                }
                return result;
            }
        });

        // runOnUiThread runs the task at once if the caller is already on the UI thread; otherwise
        // it queues it.
        _getMainActivity().runOnUiThread(openUrlTask);

        boolean result = false;
        try {
            // A timeout, an interruption or an exception from the task all end in the catch and
            // return false; a timed-out task can still run later and open the URL.
            result = openUrlTask.get(5, TimeUnit.SECONDS);
        } catch (Exception e) 
        {
            PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl Exception FutureTask: " + e.getMessage());
        }
        PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl result: " + result);
        return result;

	}
	/**
	 * Must be called before the static helpers that dereference the activity without checking.
	 */
	public static void setMainActivity(Activity activity) 
	{
	    PokerLog.i(ScreenUtils.class.getName(), "setMainActivity()");
	    mainActivity_ = activity;
	}
	
	/**
	 * The manager and the review info are kept in static fields so the nested listeners below can
	 * reach them.
	 */
	private static ReviewManager m_reviewManager;
	private static ReviewInfo m_reviewInfo;

	/**
	 * Order of steps on the UI thread: create a manager, request review info, then launch the
	 * review flow with that info. Every unsuccessful task or null result calls
	 * cppOnHandleAppReviewFailedOpenGooglePlay. An exception thrown while setting up a step is
	 * only logged and sends no fallback.
	 */
	public static void openReviewController() 
	{
        mainActivity_.runOnUiThread(new Runnable() 
        {
            public void run() 
            {
            	try
        		{
	            	m_reviewManager = ReviewManagerFactory.create(ScreenUtils.mainActivity_.getApplicationContext());
	        		Task<ReviewInfo> request = m_reviewManager.requestReviewFlow();
	        		// The request call has already run, so this only catches a null task; either
	        		// null result goes straight to the native fallback.
	        		if(null != m_reviewManager && null != request)
	        		{
	        			request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
	        	            @Override
	        	            public void onComplete(Task<ReviewInfo> task) {
	        	                if (task.isSuccessful()) {
	        	                	PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.ReviewRequest task is successful");
	        	                	// The info object is needed by launchReviewFlow below and is
	        	                	// stored before the launch is attempted.
	        	                	m_reviewInfo = task.getResult();
	        	                	
	        	                    try
	        	                    {
	        			            	if(null != m_reviewManager && null != m_reviewInfo)
	        			            	{
	        			            		Task<Void> launch = m_reviewManager.launchReviewFlow(ScreenUtils.mainActivity_, m_reviewInfo);
		        	                        launch.addOnCompleteListener(new OnCompleteListener<Void>() {
		        	                            @Override
		        	                            public void onComplete(Task<Void> task) {
		        	                            	if (task.isSuccessful()) {
		        	                            		PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview task is successful");
		        	                                } else {
		        	                                	cppOnHandleAppReviewFailedOpenGooglePlay();
		        	                                    PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview task is not successful");
		        	                                }
		        	                            }
		        	                        });
		        	                        launch.addOnFailureListener(new OnFailureListener() {
		        	                            @Override
		        	                            public void onFailure(Exception exception) {
		        	                            	// The complete listener has already sent the store fallback.
		        	                            	PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview task is failed: "+exception.getMessage());
		        	                            }
		        	                        });
	        			            	}
	        			            	else
	        			            	{
	        			            		cppOnHandleAppReviewFailedOpenGooglePlay();
	        			            		PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview task null pointers");
	        			            	}
	        			            }
	        			            catch(Exception e)
	        			            {
	        			            	// This catch logs only; unlike the failed-task branches,
	        			            	// it does not notify native code.
	        			            	PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview creation: " + e.getMessage());
	        			            } 
	        	                } else {
	        	                	cppOnHandleAppReviewFailedOpenGooglePlay();
	        	                	PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.ReviewRequest task is not successful");
	        	                }
	        	            }
	        	        });
	        		}
	        		else
	        		{
	        			cppOnHandleAppReviewFailedOpenGooglePlay();
	        			PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.ReviewRequest task null pointers");
	        		}
        		}
        		catch(Exception e)
        		{
        			PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.ReviewManager creation: " + e.getMessage());
        		}
            }
        });
	}
	
	/**
	 * Codes for the allowed orientation; they are translated to Android constants through
	 * deviceOrientationMap.
	 */
	private static final int DeviceOrientation_Any   = 0;
	private static final int DeviceOrientation_Landscape   = 2;
	private static final int DeviceOrientation_Portrait   = 1;

	/**
	 * The anonymous subclass's initializer fills the map once at class load: 1 maps to sensor
	 * portrait, 2 to sensor landscape and 0 to full sensor.
	 */
	private static final SparseIntArray deviceOrientationMap = new SparseIntArray() {
		{
			put(DeviceOrientation_Portrait, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			put(DeviceOrientation_Landscape, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			put(DeviceOrientation_Any, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	};

	private static int allowedDeviceOrientaion = DeviceOrientation_Any;

	public void onOrientation(int currentOrientation)
	{
		onOrientationChanged(currentOrientation);
	}

	/**
	 * The flag is updated before the native call.
	 */
	public void onResume()
	{
		isForeground = true;
		onNativeOnResume();
	}

	public void onPause()
	{
		isForeground = false;
		onNativeOnPause();
	}
	public void onBackButton()
	{
		PokerLog.i("ScreenUtils", "onBackButton");
		onNativeBackButton();
	}
	private static String m_appsFlyerJSONData;
	public void setAppsFlyerJSONData(String appsFlyerJSONData)
	{
		PokerLog.i("ScreenUtils", appsFlyerJSONData);
		m_appsFlyerJSONData = appsFlyerJSONData;
	}
	/**
	 * Returns an empty string rather than null when nothing has been set, so callers always get a
	 * string.
	 */
	public static String getAppsFlyerJSONData()
	{
		if(m_appsFlyerJSONData != null)
		{	
			return m_appsFlyerJSONData;
		}
		return "";
	}
	/**
	 * The cast assumes the stored activity is a PokerActivity; any other activity type throws
	 * ClassCastException.
	 */
	public static void hideSplashScreen()
	{
		PokerLog.i(ScreenUtils.class.getName(), "hideSplashScreen");
		if(_getMainActivity()!=null){
			PokerActivity pokerAc = (PokerActivity)_getMainActivity();
			pokerAc.hideSplashScreen();
		}
	}
	/**
	 * Finishes the activity, and on API 21+ also removes its task from recents, then
	 * System.exit(0) ends the process whether or not an activity was stored.
	 */
	public static void exit()
	{
		PokerLog.i(ScreenUtils.class.getName(), "exit");
		if(_getMainActivity() != null)
		{
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				_getMainActivity().finishAndRemoveTask();
			}
			else
			{
				_getMainActivity().finish();
			}
		}
		System.exit(0);
	}

	/**
	 * The bodies come through JNI; calling one before its native implementation is bound throws
	 * UnsatisfiedLinkError.
	 */
	private native void onNativeOnResume();
	private native void onNativeOnPause();
	private native void onNativeBackButton();
	private native void onOrientationChanged(int orientation);
	private native void cppOnHandlePushNotificationClicked(String notificationId, String deepLink);
	private native void cppOnHandleOAuthResponse(String urlRespond);
	private native void cppOnHandleOAuthErrorReceived(String errorCode, String errorDescription);
	private static native void cppOnHandleAppReviewFailedOpenGooglePlay();

	/**
	 * Full display height in dp. On API 19+, getRealSize includes system bars, so 2400 real pixels
	 * at density 3.0 gives 800. If getRealSize is missing, it falls back to heightPixels from
	 * getMetrics, which can exclude decor. The int cast truncates.
	 */
	public static int getScreenHeight() {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Point pt = new Point();
			try {
				DisplayMetrics dm = new DisplayMetrics();
				mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);
				mainActivity_.getWindowManager().getDefaultDisplay().getRealSize(pt);
				return (int) (pt.y/dm.density);
			} catch(NoSuchMethodError t){
				PokerLog.i("error", "getScreenHeight can't work");
			}
		} 
		DisplayMetrics dm = new DisplayMetrics();
		mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int) (dm.heightPixels/dm.density);
	}    
	
	/**
	 * Same steps as getScreenHeight for the x axis; for example, 1080 pixels at density 2.75 gives
	 * 392.7, truncated to 392.
	 */
	public static int getScreenWidth() {
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Point pt = new Point();
			try {
				DisplayMetrics dm = new DisplayMetrics();
				mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);
				mainActivity_.getWindowManager().getDefaultDisplay().getRealSize(pt);
				return (int) (pt.x/dm.density);
			} catch(NoSuchMethodError t){
				PokerLog.i("error", "getScreenWidth can't work");
			}
		} 
		DisplayMetrics dm = new DisplayMetrics();
		mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return (int) (dm.widthPixels/dm.density);
	}    

	/**
	 * The size-class mask result is only logged. The return value comes from the physical
	 * diagonal, with 7 inches as the cutoff: 1200x1920 pixels at 240 dpi on both axes gives sides
	 * of 5 and 8 inches, sqrt(25+64)=9.43, so the method returns 1.
	 */
	public static int isTablet() {
		boolean byMask = ((mainActivity_.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE);
		PokerLog.i("isTablet", "isTablet: byMask:" + (byMask ? 1 : 0));
	    DisplayMetrics dm = new DisplayMetrics();
	    mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    
	    double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
	    double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
	    double screenInches = Math.sqrt(x+y);
	    
		PokerLog.i("isTablet", "isTablet: screenInches:" + screenInches);
		
	    if (screenInches >= 7.0)
	    {
	    	return 1;
	    }
	    else
	    {
	    	return 0;
	    }
	}    

	/**
	 * Pixels per dp, from the stored activity's default display.
	 */
	public static float getDensity() {
	    DisplayMetrics dm = new DisplayMetrics();
	    mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(dm);
	    return dm.density;
	}
	
	/**
	 * Passes the arguments through to native code unchanged.
	 */
	public void handlePushNotificationClicked(String notificationId, String deepLink)
	{
		cppOnHandlePushNotificationClicked(notificationId, deepLink);
	}
	
	public void handleOAuthResponse(String urlRespond)
	{
		cppOnHandleOAuthResponse(urlRespond);
	}
	
	public void handleOAuthErrorReceived(String error, String error_description)
	{
		cppOnHandleOAuthErrorReceived(error, error_description);
	}
 
	/**
	 * Works out the device's natural orientation first: rotation 0 or 180 with height greater than
	 * width, or 90 or 270 with width greater than height, means a natural-portrait device. The
	 * rotation is then mapped for that case. For example, a natural-landscape tablet at
	 * ROTATION_90 reports 1200x1920; width is not greater than height, so the else branch returns
	 * PORTRAIT.
	 */
	public static int getScreenOrientation()
    {
        int screenDisplayOrientation = _getMainActivity().getWindowManager().getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        _getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;

        int orientation;
        // if the device's natural orientation is portrait:
        if ((screenDisplayOrientation == Surface.ROTATION_0 || screenDisplayOrientation == Surface.ROTATION_180) 
                && height > width || (screenDisplayOrientation == Surface.ROTATION_90
                || screenDisplayOrientation == Surface.ROTATION_270) && width > height) {
            switch (screenDisplayOrientation) {
                case Surface.ROTATION_0:
                	orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            // Natural-landscape devices land here, and so does a square display, because neither
            // strict comparison holds.
            switch (screenDisplayOrientation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =  ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation =  ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }
	
	/**
	 * Returns the shorter side in dp whatever the rotation, using resource metrics rather than the
	 * real display size. For example, 1080x2340 pixels at density 2.625 gives min(411.4, 891.4) =
	 * 411.4.
	 */
	public static float getDPWidth(){
		Activity activity = _getMainActivity();
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

		float h = displayMetrics.heightPixels / displayMetrics.density;
		float w = displayMetrics.widthPixels / displayMetrics.density;

		return Math.min(w, h);
	}
	
	/**
	 * The cookie is set later on the UI thread, so this method returns before it takes effect.
	 */
	public static void setCookies(final String url, final String cookie){
		mainActivity_.runOnUiThread(new Runnable() {
			public void run() { 
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.setCookie(url, cookie);
			}
		});
	}
	
	/**
	 * Returns true unconditionally; review availability is not checked here.
	 */
	public static boolean canOpenReviewController() {
		return true;
    }
}
