/*
 * Shows a picker's gallery images one at a time in two stacked PickerGalleryItemView children and
 * turns to the next image on each tap with a two-stage flip around the vertical axis. The visible
 * child rotates edge-on and is hidden, then the other is shown and rotates back flat. With more
 * than two images, the child just hidden is loaded with the following image, so the pair cycles
 * through the list. The flipping flag drops taps until the second stage ends, and onShow and
 * onHide pass through to both children's overlays.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.dorvavo.magclonerreader.reader.views.PickerGalleryItemView;

/**
 * For multiple images - flips between them
 */
public class PickerImageFlipper extends PickerBaseView implements View.OnClickListener {

    private static final int FLIP_DURATION = 150;

    private PickerGalleryItemView frontView;  // A
    private PickerGalleryItemView backView;   // B
    private Interpolator accelerateInterpolator = new AccelerateInterpolator();
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Index of the image loaded last; it starts at 1 because populate already puts image 1 in the
     * back view.
     */
    private int currentIndex = 1;
    private boolean flipping = false;

    public PickerImageFlipper(Context context) {
        super(context);
    }

    @Override
    protected void initViews() {

        frontView = new PickerGalleryItemView(context);
        frontView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backView = new PickerGalleryItemView(context);
        backView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(frontView);
        addView(backView);

        backView.setVisibility(INVISIBLE);

        frontView.setOnClickListener(this);
        backView.setOnClickListener(this);

    }

    @Override
    protected void populate() {

        // The front gets image 0 and, when there is one, the back gets image 1.
        if(images.size() > 0) {
            frontView.setImage(picker, images.get(0), issue, tracking, callback, touchController.getViewPager(), touchController.getListView(), 0);
            if(images.size() > 1) {
                backView.setImage(picker, images.get(1), issue, tracking, callback, touchController.getViewPager(), touchController.getListView(), 0);
            }
        }

    }

    private void updateContent() {

        currentIndex++;

        // Wraps to 0 after the last image: with 3 images, successive taps give 2, 0, 1, 2.
        if(currentIndex == picker.ListIssueGalleryImageAppData.size()) {
            currentIndex = 0;
        }

        PickerGalleryItemView visibleImage;
        PickerGalleryItemView invisibleImage;
        float visToInvisRotation;
        float invisToVisRotation;

        if(frontView.getVisibility() == INVISIBLE) {
            visibleImage = backView;
            invisibleImage = frontView;
            visToInvisRotation = 90f;
            invisToVisRotation = -visToInvisRotation;
        } else {
            visibleImage = frontView;
            invisibleImage = backView;
            // With exactly two images the direction alternates: front to back turns to -90 and
            // back to front to +90.
            if(picker.ListIssueGalleryImageAppData.size() == 2) {
                visToInvisRotation = -90f;
                invisToVisRotation = -visToInvisRotation;
            } else {
                visToInvisRotation = 90f;
                invisToVisRotation = -visToInvisRotation;
            }
        }

        final ObjectAnimator visToInvis = ObjectAnimator.ofFloat(visibleImage, "rotationY", 0f, visToInvisRotation);
        visToInvis.setDuration(FLIP_DURATION);
        visToInvis.setInterpolator(accelerateInterpolator);
        final PickerGalleryItemView visibleFinal = visibleImage;
        // The incoming view starts at the opposite angle, so the two stages read as one continuous
        // turn.
        final ObjectAnimator invisToVis = ObjectAnimator.ofFloat(invisibleImage, "rotationY", invisToVisRotation, 0f);
        invisToVis.setDuration(FLIP_DURATION);
        invisToVis.setInterpolator(decelerateInterpolator);
        invisToVis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                flipping = false;
            }
        });
        final PickerGalleryItemView invisibleFinal = invisibleImage;

        // The second stage starts only after the first ends, so the outgoing view is hidden before
        // the incoming one appears.
        visToInvis.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                visibleFinal.setVisibility(INVISIBLE);
                invisToVis.start();
                invisibleFinal.setVisibility(VISIBLE);

                // Trace with 3 images: the first tap sets currentIndex 2, shows the back view with
                // image 1 and loads image 2 into the now hidden front. The next tap wraps to 0,
                // shows image 2 and loads image 0 into the back.
                if(picker.ListIssueGalleryImageAppData.size() > 2) {
                    visibleFinal.setImage(picker, images.get(currentIndex), issue, tracking, callback, touchController.getViewPager(), touchController.getListView(), 0);
                }
            }
        });

        visToInvis.start();

    }

    @Override
    public void onClick(View view) {
        if(flipping) {
            return;
        }
        flipping = true;
        updateContent();
        // Each accepted tap is reported as a gallery scroll.
        tracking.trackGalleryScrolled(issue.getTitleId(), getResources().getConfiguration(), issue.getId(), picker.Id, customMode);
    }

    @Override
    public void onShow() {
        frontView.refreshOverlays();
        backView.refreshOverlays();
    }

    @Override
    public void onHide() {
        frontView.pauseOverlays();
        backView.pauseOverlays();
    }

}
