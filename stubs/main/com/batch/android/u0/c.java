/*
 * Stand-in for the Batch push SDK (see Batch): what the SDK asks of a rich notification's content
 * when it builds the notification.
 */
package com.batch.android.u0;

import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.batch.android.json.JSONObject;

public interface c
{
    /** Last changes to the builder. */
    void a(NotificationCompat.Builder builder);

    /** The collapsed view. */
    RemoteViews a(String packageName);

    /** The expanded view. */
    RemoteViews b(String packageName);

    /** The notification style. */
    NotificationCompat.Style a();

    /** The options of the push payload. */
    void a(JSONObject payload);
}
