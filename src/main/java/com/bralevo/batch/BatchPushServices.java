/*
 * Configures the Batch push SDK from app XML settings once the main activity is handed over. If an
 * API key is configured, it sets the notification small icon from manifest metadata, passes the
 * key to the SDK, registers the SDK's lifecycle helper on the application, and opts out when the
 * XML flag asks for it. Nothing is set up when the key is missing or empty.
 */
package com.bralevo.batch;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.batch.android.Batch;
import com.batch.android.BatchActivityLifecycleHelper;
import com.batch.android.Config;
import com.bralevo.xmlParser.JavaXMLParser;

public class BatchPushServices 
{
	/**
	 * Set by setMainActivity and used only inside it for package, application and context lookups.
	 */
	private static Activity m_activity;
	
	public static void setMainActivity(Activity a_activity)
	{		
		// Any exception below, including from a null activity, is caught and printed, which can
		// leave the SDK partly configured.
		try
		{			
			Log.i("BatchPushServices", "===== BatchPushServices setMainActivity");
			m_activity = a_activity;
			
			// Retrieve batch api key
			String sBatchApiKey = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.batch.push.android.api.key");
			if(sBatchApiKey != null && !sBatchApiKey.isEmpty())
			{				
				Log.i("BatchPushServices", "===== BatchPushServices batch api key exists");
				
				// Retrieve default small icon resource id				
				int iconResId = 0;				
				// If the manifest has no metadata bundle, or no icon entry, the id stays 0 and 0
				// is still passed to the SDK.
				try
				{										
					ApplicationInfo ai = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(), PackageManager.GET_META_DATA);					
					if(ai != null)
					{
						iconResId = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
					}					
				}
				catch (Exception ex)
				{				
					ex.printStackTrace();				
				}
				Batch.Push.setSmallIconResourceId(iconResId);
		
				// Pass Batch API key to SDK
				Batch.setConfig(new Config(sBatchApiKey));
				    
				// Needed to make Batch work correctly
				if(m_activity.getApplication() != null)
				{
					m_activity.getApplication().registerActivityLifecycleCallbacks(new BatchActivityLifecycleHelper());
				}
				
				// check opt-out
				if(JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.opt.out"))
				{
					Batch.optOut(m_activity.getApplicationContext());
				}
			}
		}
		catch (Exception e)
		{		
			e.printStackTrace();
		}
	}
}
