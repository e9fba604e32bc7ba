/*
 * Initialises the Emarsys SDK when the XML flag emarsys.on is set, then fetches the current
 * Firebase messaging token and hands it to Emarsys push. setMainActivity must run first, because
 * init reads the application and the content resolver from the stored activity. The contact field
 * id comes from XML or from a hash of the device's ANDROID_ID, falling back to a random UUID hash.
 * Token delivery is asynchronous: the listener fires later, and its failures are logged rather
 * than thrown to the caller.
 */
package com.bralevo.emarsys;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.emarsys.Emarsys;
import com.emarsys.config.EmarsysConfig;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bralevo.xmlParser.JavaXMLParser;

import java.util.UUID;

public class AndroidEmarsys
{
   private static final String TAG = "AndroidEmarsys";
   /**
    * Assigned before init runs; init dereferences it, so a null activity throws inside the try and
    * skips setup.
    */
   private static Activity m_activity;   

   public static void setMainActivity(Activity a_activity)
   {
      m_activity = a_activity;
      init();
   }

   private static void init()
   {
      if(JavaXMLParser.getInstance().GetXMLValueAsBool("emarsys.on"))
      {
         try
         {
            String appCode = JavaXMLParser.getInstance().GetXMLValueAsString("emarsys.android.mobileEngageApplicationCode");

            int loggedPlayerId;

            // With emarsys.specifics set, the id is read straight from XML as an int; otherwise it
            // is derived from the device.
            if(JavaXMLParser.getInstance().GetXMLValueAsBool("emarsys.specifics"))
            {
               loggedPlayerId = JavaXMLParser.getInstance().GetXMLValueAsInt("emarsys.contactFieldId");
            }
            else
            {
               String android_id = Settings.Secure.getString(m_activity.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
               // A missing id hashes a fresh random UUID, so that value differs on every init. A
               // present id uses String.hashCode; for example, "abc" gives 96354.
               if(android_id == null || android_id.equals("") || android_id.isEmpty())
               {
                  loggedPlayerId = UUID.randomUUID().toString().hashCode();
               }
               else
               {
                  loggedPlayerId = android_id.hashCode();
               }
            }

            Log.i("AndroidEmarsys", "====== AndroidEmarsys setup: " + loggedPlayerId);

            Emarsys.setup(
                    new EmarsysConfig.Builder()
                            .application(m_activity.getApplication())
                            .mobileEngageApplicationCode(appCode)
                            .contactFieldId(loggedPlayerId)
                            .build());

            // Push API registration
            if(Emarsys.getPush() != null)
            {
               try
               {
                  FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
                  {
                  @Override
                  public void onComplete(Task<String> task) {
                  // A failed token task returns without setting anything; onNewToken in the
                  // messaging service can still deliver a later token.
                  if (!task.isSuccessful()) {
                          Log.i("===== AndroidEmarsys FCM", "token failed");
                       return;
                    }
                     String token = task.getResult();
                     Log.i("===== AndroidEmarsys FCM registration token is", "received");
                     // An empty token is ignored, and an exception from setPushToken is logged
                     // here because the outer catch does not cover code that runs later in the
                     // listener.
                     if(token != null && !token.equals("") && !token.isEmpty())
                     {
                        try
                        {
                           Emarsys.getPush().setPushToken(token);
                        }
                        catch (Exception ex)
                        {
                           Log.i("===== AndroidEmarsys FCM registration set token", "exception");
                           ex.printStackTrace();
                        }
                     }
                  }
               });
               }
               catch (Exception e)
               {
                  e.printStackTrace();
                  Log.i("===== AndroidEmarsys FCM registration", "exception");
               }
            }
         }
         catch(Exception e)
         {
            e.printStackTrace();
         }
      }
   }
}
