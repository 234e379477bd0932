/*
 * Frame that keeps its layout params as FrameLayout.LayoutParams and can animate itself into the
 * top-left corner while enlarging.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;

public class PickerZoomFrame extends FrameLayout {

    protected PickerCallback listener;
    protected FrameLayout.LayoutParams layoutParams;

    public PickerZoomFrame(Context context) {
        super(context);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // The cast requires FrameLayout.LayoutParams; any other type throws ClassCastException.
        layoutParams = (FrameLayout.LayoutParams) params;
    }

    public void onZoomReset() {
    }

    /**
     * All calls configure the view's single ViewPropertyAnimator, which starts by itself. Over 2 s
     * it moves the frame to (0,0) and adds 2 to the scale around a top-left pivot, so a scale of 1
     * ends at 3.
     */
    public void zoomToCorner() {

        animate().setDuration(2000);
        animate().setInterpolator(new DecelerateInterpolator());

        animate().x(0);
        animate().y(0);

        setPivotX(0);
        setPivotY(0);

        animate().scaleXBy(2);
        animate().scaleYBy(2);

    }

}
