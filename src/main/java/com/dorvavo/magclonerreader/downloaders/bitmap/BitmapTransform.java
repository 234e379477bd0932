/*
 * Holds a deprecated static transform that ignores its arguments and returns null.
 */
package com.dorvavo.magclonerreader.downloaders.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

public class BitmapTransform
{
    @Deprecated
    public static Bitmap transform(Context context, Bitmap bitmapIn)
    {
        return null;
    }
}
