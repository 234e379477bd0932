package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Small badge telling the edition type of an issue (interactive or text); the caller sets its
 * background colour.
 */
public class MagazineTypeIcon extends ImageView {

    public MagazineTypeIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }
}
