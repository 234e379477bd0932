/*
 * Builds the ActivityOptions bundles used to start activities with custom transitions. Each method
 * wraps ActivityOptionsCompat and returns its bundle, or null. The enter, exit and back variants
 * pair animation resources from AppResources, while the scale-up variant grows the new activity
 * out of a given view's bounds.
 */
package com.dorvavo.magclonerreader.animation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

import com.dorvavo.magclonerreader.AppResources;

/**
 * ActivityOptions animations
 */
public class AnimationOptions {

    public static Bundle makeEnterBundle(Context context) {
        ActivityOptionsCompat op = ActivityOptionsCompat
                .makeCustomAnimation(context, AppResources.AnimRes.openEnter, AppResources.AnimRes.openExit);
        return op.toBundle();
    }
    public static Bundle makeExitBundle(Context context) {
        ActivityOptionsCompat op = ActivityOptionsCompat
                .makeCustomAnimation(context, AppResources.AnimRes.exitEnter, 0);
        return op.toBundle();
    }
    public static Bundle makeNoAnimationBundle() {
        // Callers get no options bundle at all, the same result makeScaleUpBundle gives for a null
        // view.
        return null;
    }
    public static Bundle makeBackBundle(Context context) {
        ActivityOptionsCompat op = ActivityOptionsCompat
                .makeCustomAnimation(context, AppResources.AnimRes.backEnter, AppResources.AnimRes.backExit);
        return op.toBundle();
    }
    public static Bundle makeScaleUpBundle(View view) {
        final Bundle bundle;
        if (view == null) {
            bundle = null;
        } else {
            ActivityOptionsCompat op = ActivityOptionsCompat
                    .makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
            bundle = op.toBundle();
        }
        return bundle;
    }
}
