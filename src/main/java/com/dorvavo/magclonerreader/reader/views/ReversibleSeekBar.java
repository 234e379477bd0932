package com.dorvavo.magclonerreader.reader.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Page seek bar that can run from right to left. Reversing mirrors the view, and touches are mapped
 * through the same mirror, so progress 0 sits at the right edge.
 */
public class ReversibleSeekBar extends SeekBar {

    public ReversibleSeekBar(Context context) {
        super(context);
    }

    public ReversibleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReversed(boolean reversed) {
        setScaleX(reversed ? -1f : 1f);
    }

    public void setProgressColour(int colour) {
        setProgressTintList(ColorStateList.valueOf(colour));
        setThumbTintList(ColorStateList.valueOf(colour));
    }
}
