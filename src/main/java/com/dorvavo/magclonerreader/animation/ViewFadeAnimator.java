/*
 * Fades any View in or out by animating its "alpha" property between 0 and 1 over 400 ms with an
 * accelerating curve, logging each start at verbose level. Only fadeOut accepts a listener, so
 * callers can react once the view has become transparent.
 */
package com.dorvavo.magclonerreader.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.dorvavo.magclonerreader.util.Logger;

public class ViewFadeAnimator {

    private final static int FADE_DURATION = 400;

    /**
     * Fade a view in from fully transparent to fully opaque
     *
     * @param view
     */
    public static void fadeIn(View view) {
        Logger.verbose("HotSpotAnimation", "Start Fade In");
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(FADE_DURATION);
        anim.start();
    }

    public static void fadeOut(View view, Animator.AnimatorListener listener) {
        Logger.verbose("HotSpotAnimation", "Start Fade Out");
        ObjectAnimator anim = ObjectAnimator.ofFloat(view, "alpha", 1, 0);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(FADE_DURATION);
        // The listener gets the animator's start, end, cancel and repeat callbacks. The view is
        // left at alpha 0 with its visibility unchanged, so hiding or removing it is up to the
        // listener.
        anim.addListener(listener);
        anim.start();
    }
}
