/*
 * Helpers for colours held as ARGB ints. One animates a view's background between two colours. The
 * others change a colour's HSV value while keeping its hue, saturation and alpha.
 */
package com.dorvavo.magclonerreader.util;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.view.View;

/**
 * Colour helpers: animated background changes and brightness shifts.
 */
public class ColorAnimator {

    public static void animateBackgroundColour(final View view, int colourFrom, int colourTo) {
        // ArgbEvaluator interpolates each channel separately; the animator uses its default
        // duration.
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), colourFrom, colourTo);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    public static int darken(int colour, float factor) {
        // darken and lighten share one scaling, so the factor alone sets the direction: below 1
        // darkens, above 1 brightens.
        return scaleBrightness(colour, factor);
    }

    public static int lighten(int colour, float factor) {
        return scaleBrightness(colour, factor);
    }

    /** Multiplies the colour's brightness by factor, capped at full brightness */
    private static int scaleBrightness(int colour, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(colour, hsv);
        // For example, a value of 0.6 with factor 0.5 gives 0.3, while factor 2 gives 1.2, which
        // is capped to 1.
        hsv[2] = Math.min(1f, hsv[2] * factor);
        // The original alpha is put back because the HSV array carries none.
        return Color.HSVToColor(Color.alpha(colour), hsv);
    }
}
