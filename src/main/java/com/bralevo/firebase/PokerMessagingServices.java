/*
 * Receives Firebase Cloud Messaging callbacks. New tokens go to Emarsys push when it is enabled,
 * and incoming messages become local notifications unless mobile.batch.push.on hands them to
 * Batch. sendNotification reads title, body, image, channel and deep link from an Emarsys data
 * payload (ems_msg is "true") or from one carrying an applicationId, and lets the notification
 * block override them. It then builds a PendingIntent to PokerActivity with deep-link extras,
 * downloads the image as a large icon, applies an XML icon color, creates the channel on Android O
 * and later, and posts the notification with a random id. The XML parser is initialised on demand
 * because messages can arrive before the app has set it up.
 */
package com.bralevo.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.emarsys.Emarsys;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bralevo.PokerActivity;
import com.bralevo.xmlParser.JavaXMLParser;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PokerMessagingServices extends  FirebaseMessagingService
{
    private static final String TAG = "PokerMessagingServices";
    /**
     * Called by Firebase when the registration token changes. The token is set on Emarsys only
     * when emarsys.on is true and the push API exists; any exception is printed and ignored.
     */
    @Override
    public void onNewToken (String s)
    {
        Log.i(TAG, "====== PokerMessagingServices new token received");

        try
        {
            // check if Emarsys push is on
            if(JavaXMLParser.getInstance().GetXMLValueAsBool("emarsys.on") &&
               Emarsys.getPush() != null)
            {
                Log.i(TAG, "====== PokerMessagingServices new token received emarsys set");
                Emarsys.getPush().setPushToken(s);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When batch push is on, neither branch displays anything. Otherwise a message with data is
     * shown once by the data branch, and notificationSend stops the notification branch from
     * showing it a second time. A notification-only message is shown by the second branch.
     */
    @Override
    public void onMessageReceived (RemoteMessage remoteMessage)
    {
        try
        {
            // Check for race condition, JavaXMLParser.init() needs to be called
            if(!JavaXMLParser.getInstance().GetXMLInitialized())
            {
                JavaXMLParser.getInstance().init(getApplicationContext());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        boolean backgroundMessagehandling = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on");
        boolean notificationSend = false;

        Log.d(TAG, "====== PokerMessagingServices from: " + remoteMessage.getFrom());

        if(remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "====== PokerMessagingServices data payload: " + remoteMessage.getData());
            if(backgroundMessagehandling == false)
            {
                sendNotification(remoteMessage);
                notificationSend = true;
            }
        }
        Log.d(TAG, "====== PokerMessagingServices notification send: " + notificationSend);

        if(remoteMessage.getNotification() != null && notificationSend == false)
        {
            Log.d(TAG, "====== PokerMessagingServices notification body: " + remoteMessage.getNotification().getBody());
            if(backgroundMessagehandling == false)
            {
                sendNotification(remoteMessage);
            }
        }
    }

    /**
     * Builds and posts one notification from the message, reading data fields first and
     * notification fields after them.
     */
    private void sendNotification(RemoteMessage remoteMessage)
    {
        Intent intent = new Intent(this, PokerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int iconResId = 0;

        // ai is kept for the channel fallback below. A missing metadata bundle throws after ai is
        // assigned, so the small icon id stays 0 while ai is non-null.
        ApplicationInfo ai = null;
        try
        {
            ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if(ai != null)
            {
                iconResId = ai.metaData.getInt("com.google.firebase.messaging.default_notification_icon");
            }
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
        }

        boolean isEmsMessage = false;
        boolean isEzPush = false;

        String pushImageURL = null;
        String pushMessage = null;
        String pushTitle = null;
        String channelIDString = null;

        if(remoteMessage.getData().size() > 0)
        {
            Map<String,String> dataPayload = remoteMessage.getData();

            // getMessageDataByKey turns missing values into "", so these comparisons never see
            // null. Emarsys wins when both markers are present.
            isEmsMessage = getMessageDataByKey(dataPayload, "ems_msg").equals("true");
            isEzPush = !(getMessageDataByKey(dataPayload, "applicationId").equals(""));

            if(isEmsMessage)
            {
                Log.i(TAG, "====== PokerMessagingServices Emarsys message");
                pushImageURL = getMessageDataByKey(dataPayload, "image_url");
                pushMessage = getMessageDataByKey(dataPayload, "body");
                pushTitle = getMessageDataByKey(dataPayload, "title");
                channelIDString = getMessageDataByKey(dataPayload, "channel_id");

                // The ems value is a JSON string. Deep-link extras are added only for a non-empty
                // url at default_action.payload.url, as in
                // {"default_action":{"payload":{"url":"..."}}}, and they use a fixed notification
                // id string. A missing level skips the extras, and malformed JSON is logged.
                try
                {
                    String eventStr = dataPayload.get("ems");
                    if(eventStr != null && eventStr.equals("") == false && eventStr.isEmpty() == false)
                    {
                        Log.e("====== PokerMessagingServices Emarsys JSON string ", eventStr);

                        JSONObject rootJsonObject = new JSONObject(eventStr);
                        Log.e("====== PokerMessagingServices Emarsys JSON: ", rootJsonObject.toString());

                        if(rootJsonObject.has("default_action"))
                        {
                            JSONObject defaultActionJson = rootJsonObject.getJSONObject("default_action");
                            Log.e("====== PokerMessagingServices Emarsys JSON default_action ", defaultActionJson.toString());

                            if(defaultActionJson.has("payload"))
                            {
                                JSONObject payloadJson = defaultActionJson.getJSONObject("payload");
                                Log.e("====== PokerMessagingServices Emarsys JSON payload ", payloadJson.toString());

                                if(payloadJson.has("url"))
                                {
                                    String deeplinkURLString = payloadJson.getString("url");
                                    Log.e("====== PokerMessagingServices Emarsys JSON deeplink url ", deeplinkURLString);

                                    if(deeplinkURLString != null && deeplinkURLString.isEmpty() == false)
                                    {
                                        intent.putExtra("sNotificationID", "emarsysNotificationID");
                                        intent.putExtra("sDeepLink", deeplinkURLString);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (JSONException e)
                {
                    Log.e("====== PokerMessagingServices Emarsys JSON Exception", "JSON parsing error: " + e.getMessage());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            else if(isEzPush)
            {
                Log.i(TAG, "====== PokerMessagingServices EzPush message");
                pushImageURL = getMessageDataByKey(dataPayload, "android_custom_icon");
                pushMessage = getMessageDataByKey(dataPayload, "message");
                pushTitle = getMessageDataByKey(dataPayload, "android_header");
                getMessageDataByKey(dataPayload, "android_sound");

                // nid is always put, as "" when absent; the deep link is added only when it is
                // non-empty.
                intent.putExtra("sNotificationID", getMessageDataByKey(dataPayload, "nid"));

                String deepLinkString = getMessageDataByKey(dataPayload, "deeplink");
                if(deepLinkString != null && deepLinkString.isEmpty() == false)
                {
                    intent.putExtra("sDeepLink", deepLinkString);
                }
            }
        }

        // FLAG_IMMUTABLE exists from API 23, and newer Android versions require a mutability flag.
        // Each PendingIntent gets a random request code so that its extras are not merged into an
        // earlier pending intent for the same activity.
        PendingIntent pendingIntent;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            pendingIntent = PendingIntent.getActivity(this, getRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            pendingIntent = PendingIntent.getActivity(this, getRequestCode(), intent, PendingIntent.FLAG_ONE_SHOT);
        }

        // Notification values replace data values even when they are null, so a null body replaces
        // a data body. Only the image keeps its data value when the notification has none.
        if(remoteMessage.getNotification() != null)
        {
            Uri imageUri = remoteMessage.getNotification().getImageUrl();
            if(imageUri != null)
            {
                pushImageURL = imageUri.toString();
            }

            pushMessage = remoteMessage.getNotification().getBody();
            pushTitle = remoteMessage.getNotification().getTitle();
            channelIDString = remoteMessage.getNotification().getChannelId();
        }

        // An empty or null channel id falls back to the manifest's default FCM channel id. If the
        // metadata bundle is missing, the exception is caught and the id stays as it was.
        try
        {
            if(ai != null && (channelIDString == null || (channelIDString != null && channelIDString.isEmpty())))
            {
                channelIDString = ai.metaData.getString("com.google.firebase.messaging.default_notification_channel_id");
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // The image is fetched synchronously over a URL connection. A bad URL, a network error or
        // undecodable data leaves the large icon null, since decodeStream returns null for data it
        // cannot decode.
        Bitmap largeIconImageBitmap = null;
        try
        {
            if(pushImageURL != null && pushImageURL.isEmpty() == false)
            {
                try (InputStream imageStream = new URL(pushImageURL).openConnection().getInputStream())
                {
                    largeIconImageBitmap = BitmapFactory.decodeStream(imageStream);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =  new NotificationCompat.Builder(PokerMessagingServices.this, channelIDString)
                .setSmallIcon(iconResId)
                .setLargeIcon(largeIconImageBitmap)
                .setContentTitle(pushTitle)
                .setContentText(pushMessage)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        // The parser is initialised again if it is still not ready. parseColor accepts forms like
        // "#FF8800" and throws for unrecognised text, which leaves the color unset.
        try
        {
            // Check for JavaXMLParser race condition
            if(!JavaXMLParser.getInstance().GetXMLInitialized())
            {
                JavaXMLParser.getInstance().init(getApplicationContext());
            }

            // Set notification icon color from xml
            String notificationIconColor = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.ui.color.notification.icon");
            if(notificationIconColor != null && notificationIconColor.isEmpty() == false)
            {
                notificationBuilder.setColor(Color.parseColor(notificationIconColor));
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Only Emarsys messages with a downloaded image get the expanded picture, with the large
        // icon hidden in the expanded view; every other message expands to the full body text.
        if(isEmsMessage && largeIconImageBitmap != null)
        {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(largeIconImageBitmap).bigLargeIcon(null));
        }
        else
        {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(pushMessage));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A channel is required from Android O. The ids "100" to "97" map to named importance
        // levels; for example, "98" gives "medium" at IMPORTANCE_LOW. Any other id is named
        // pokerChannelDefault at IMPORTANCE_HIGH. Creating a channel whose id already exists does
        // not change its importance, so the importance from the first creation stays.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            String name = "pokerChannelDefault";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            if("100".equals(channelIDString))
            {
                name = "urgent";
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
            else if("99".equals(channelIDString))
            {
                name = "high";
                importance = NotificationManager.IMPORTANCE_DEFAULT;
            }
            else if("98".equals(channelIDString))
            {
                name = "medium";
                importance = NotificationManager.IMPORTANCE_LOW;
            }
            else if("97".equals(channelIDString))
            {
                name = "low";
                importance = NotificationManager.IMPORTANCE_MIN;
            }

            NotificationChannel notificationChannel = new NotificationChannel(channelIDString, name, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A fresh random id per call makes each message a separate notification rather than
        // replacing an earlier one.
        notificationManager.notify(getRequestCode() , notificationBuilder.build());
    }

    /**
     * Returns the value for a key, or "" when it is missing or empty, so callers can use String
     * methods without null checks.
     */
    private String getMessageDataByKey(Map<String, String> dataPayload, String _targetParam)
    {
        String _dataValue =  dataPayload.get(_targetParam);
        if(_dataValue == null || _dataValue.equals("") || _dataValue.isEmpty())
        {
            _dataValue = "";
        }
        return _dataValue;
    }

    /**
     * Hash of a random UUID: it can be any int, including a negative one, and is unique only as
     * far as the hash values differ.
     */
    private int getRequestCode()
    {
        return UUID.randomUUID().toString().hashCode();
    }
}
