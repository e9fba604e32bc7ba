/*
 * Stand-in for the Batch push SDK (see Batch): the base of a rich notification's content, its
 * title (a_4), body (b), large icon (c) and big picture (d).
 */
package com.batch.android.u0;

import android.graphics.Bitmap;

public abstract class b
{
    protected String a_4;
    protected String b;
    protected Bitmap c;
    protected Bitmap d;

    public b(String title, String body, Bitmap largeIcon, Bitmap bigPicture)
    {
        this.a_4 = title;
        this.b = body;
        this.c = largeIcon;
        this.d = bigPicture;
    }
}
