/*
 * Builds the custom RemoteViews for a notification that shows an image. The collapsed layout holds
 * a title, a body and one icon. The expanded layout shows one bitmap in either a center-crop or a
 * fit-center image view. The scale mode lives in a field that starts as center-crop and is changed
 * only by the JSON payload method, so that method must run before the expanded view is built for
 * the payload's choice to take effect. The builder hook adds nothing, and the returned style wraps
 * these custom views in the system decoration.
 */
package com.batch.android.u0;

import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.batch.android.R;
import com.batch.android.json.JSONObject;

/**
 * {@link com.batch.android.u0.c} implementation that display an image as content
 */
public class ScaledImageNotification extends b implements c {

    /**
     * Compares the running API level with Lollipop (21). For example, API 19 gives false, while
     * API 21 or 30 give true.
     */
    public static boolean isSdkAtLeast21() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Starts as center-crop. Only a(JSONObject) with a "scale" of exactly 1 switches it to
     * fit-center.
     */
    @NonNull
    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public ScaledImageNotification(@Nullable String title, @Nullable String body, @Nullable Bitmap largeBitmap, @Nullable Bitmap bigPictureBitmap) {
        super(title, body, largeBitmap, bigPictureBitmap);
    }

    // ---> c

    @Override
    public void a(@NonNull NotificationCompat.Builder builder) {
    }

    @Override
    @NonNull
    public RemoteViews a(@NonNull String packageName) {
        RemoteViews collapsed = new RemoteViews(packageName, R.layout.com_batchsdk_notification_layout_apen_collapsed);
        collapsed.setTextViewText(R.id.com_batchsdk_notification_title, a_4);
        collapsed.setTextViewText(R.id.com_batchsdk_notification_body, b);

        // Prefers c and falls back to d, so the icon slot is filled whenever either bitmap is
        // non-null.
        Bitmap icon = c;
        if (icon == null) {
            icon = d;
        }

        if (icon != null) {
            collapsed.setImageViewBitmap(R.id.com_batchsdk_notification_icon1, icon);
        } else {
            // Hides the icon view entirely instead of leaving an empty slot when both bitmaps are
            // null.
            collapsed.setViewVisibility(R.id.com_batchsdk_notification_icon1, View.GONE);
        }

        return collapsed;
    }

    @Override
    @NonNull
    public RemoteViews b(@NonNull String packageName) {
        RemoteViews expanded = new RemoteViews(packageName, R.layout.com_batchsdk_notification_layout_apen_expanded);
        expanded.setTextViewText(R.id.com_batchsdk_notification_title, a_4);
        expanded.setTextViewText(R.id.com_batchsdk_notification_body, b);

        // Both image views start hidden, so at most one of them (the one matching scaleType) is
        // made visible below.
        expanded.setViewVisibility(R.id.com_batchsdk_notification_icon_centercrop, View.GONE);
        expanded.setViewVisibility(R.id.com_batchsdk_notification_icon_fitcenter, View.GONE);

        int imageViewId;
        // Any scale type other than FIT_CENTER, including the default CENTER_CROP, maps to the
        // center-crop view.
        switch (scaleType) {
            case FIT_CENTER:
                imageViewId = R.id.com_batchsdk_notification_icon_fitcenter;
                break;
            default:
                imageViewId = R.id.com_batchsdk_notification_icon_centercrop;
        }
        Bitmap image = d;
        // Only d is used here, with no fallback to c. If d is null, both image views stay gone.
        if (image != null) {
            expanded.setImageViewBitmap(imageViewId, image);
            expanded.setViewVisibility(imageViewId, View.VISIBLE);
        }
        return expanded;
    }

    @Nullable
    @Override
    public NotificationCompat.Style a() {
        // DecoratedCustomViewStyle makes the system draw its standard header and frame around the
        // custom RemoteViews built above.
        return new NotificationCompat.DecoratedCustomViewStyle();
    }

    @Override
    public void a(@Nullable JSONObject payload) {
        // With no payload, the current scale type is left as it is (center-crop unless changed
        // earlier).
        if (payload == null) {
            return;
        }

        // Read scale parameter
        int scale = payload.reallyOptInteger("scale", 0);
        // Any value other than 1 gives center-crop, including the fallback 0 passed above. For
        // example, scale 2 gives CENTER_CROP and scale 1 gives FIT_CENTER.
        if (scale != 1)
        {
            this.scaleType = ImageView.ScaleType.CENTER_CROP;
        } else {
            this.scaleType = ImageView.ScaleType.FIT_CENTER;
        }
    }



    // ---> extra

    /**
     * Get the ScaleType of this image
     */
    @NonNull
    ImageView.ScaleType getScaleType() {
        return scaleType;
    }
}
