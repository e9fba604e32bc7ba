/*
 * Robolectric tests for ScaledImageNotification's RemoteViews. Each test builds a notification
 * from a title, a body and a bitmap and hands it JSON. It then inflates the collapsed and expanded
 * views and checks their texts, images and visibilities. Pictures are compared by identity, so the
 * views must hold the very bitmap that was given.
 */
package com.batch.android.u0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.batch.android.R;
import com.batch.android.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Batch's rich notification: the collapsed and expanded views it shows. */
@RunWith(RobolectricTestRunner.class)
public class ScaledImageNotificationTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A small 8 by 4 bitmap, which is enough for an identity check.
     */
    private final Bitmap picture = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);

    private View show(android.widget.RemoteViews views)
    {
        // apply inflates the RemoteViews into real views under a throwaway FrameLayout parent, so
        // findViewById can reach them.
        return views.apply(context, new FrameLayout(context));
    }

    private static Bitmap image(View view, int id)
    {
        // The casts expect an ImageView holding a BitmapDrawable; any other drawable fails the
        // test with a ClassCastException.
        return ((BitmapDrawable) ((ImageView) view.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void showsTitleBodyAndThePictureFittedWhenScaleIsOne() throws Exception
    {
        ScaledImageNotification notification = new ScaledImageNotification("Final table", "Join now", null, picture);
        // The expected layout below, with fit-center shown, rests on this JSON with scale 1.
        notification.a(new JSONObject("{\"scale\":1}"));

        View collapsed = show(notification.a(context.getPackageName()));
        assertEquals("Final table", ((TextView) collapsed.findViewById(R.id.com_batchsdk_notification_title)).getText().toString());
        assertEquals("Join now", ((TextView) collapsed.findViewById(R.id.com_batchsdk_notification_body)).getText().toString());
        // assertSame requires the collapsed icon to hold the very bitmap passed to the
        // constructor, not a copy.
        assertSame(picture, image(collapsed, R.id.com_batchsdk_notification_icon1));

        View expanded = show(notification.b(context.getPackageName()));
        // Exactly one of the two expanded image views is visible: fit-center for scale 1, with
        // center-crop gone.
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.com_batchsdk_notification_icon_fitcenter).getVisibility());
        assertEquals(View.GONE, expanded.findViewById(R.id.com_batchsdk_notification_icon_centercrop).getVisibility());
        assertSame(picture, image(expanded, R.id.com_batchsdk_notification_icon_fitcenter));
    }

    @Test
    public void otherScalesCropAndNoPictureHidesTheIcon() throws Exception
    {
        ScaledImageNotification notification = new ScaledImageNotification("t", "b", null, picture);
        notification.a(new JSONObject("{\"scale\":1}"));
        // A second JSON without scale follows the scale 1 one. The test expects the later JSON to
        // decide, so center-crop is the view shown.
        notification.a(new JSONObject("{}"));
        View expanded = show(notification.b(context.getPackageName()));
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.com_batchsdk_notification_icon_centercrop).getVisibility());
        assertEquals(View.GONE, expanded.findViewById(R.id.com_batchsdk_notification_icon_fitcenter).getVisibility());

        // A fresh notification built with a null bitmap: its collapsed icon view is expected to be
        // GONE rather than shown empty.
        View collapsed = show(new ScaledImageNotification("t", "b", null, null).a(context.getPackageName()));
        assertEquals(View.GONE, collapsed.findViewById(R.id.com_batchsdk_notification_icon1).getVisibility());
    }
}
