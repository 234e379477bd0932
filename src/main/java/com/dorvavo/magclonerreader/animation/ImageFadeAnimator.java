/*
 * Fades an ImageView in over 300 ms by animating its alpha property with an accelerate-decelerate
 * curve.
 */
package com.dorvavo.magclonerreader.animation;

import android.animation.ObjectAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

public class ImageFadeAnimator {
    private final static int FADE_DURATION = 300;

    public static void fadeIn(ImageView imageView) {
        // The animation starts at alpha 0, so an image that is already visible jumps to
        // transparent before fading back in.
        final ObjectAnimator starsAnimation = ObjectAnimator.ofFloat(imageView, "alpha", 0, 1);
        starsAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        starsAnimation.setDuration(FADE_DURATION);
        starsAnimation.start();

    }
}
