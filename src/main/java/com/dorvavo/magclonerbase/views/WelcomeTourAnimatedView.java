package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;

import java.util.ArrayList;

/**
 * Background of the branded welcome tour: the latest issue's cover behind the page texts. It
 * drifts sideways with the pager and fades out towards the last page, where the purchase panel
 * shows the cover instead.
 */
public class WelcomeTourAnimatedView extends FrameLayout {

    private static final float COVER_ALPHA = 0.3f;
    private static final float PARALLAX = 0.25f;

    private final ImageView coverView;
    private int pageCount;

    public WelcomeTourAnimatedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverView = new ImageView(context);
        coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setupPages(ArrayList<Integer> pageTypes, ArrayList<Issue> issues) {
        pageCount = pageTypes.size();
        ImageLoader.getInstance(getContext()).loadImage(issues.get(0).getMidCoverUrl(), coverView);
        updatePage(0);
    }

    public void updatePage(int position) {
        animatePage(position, 0f, 0);
    }

    public void animatePage(int position, float positionOffset, int positionOffsetPixels) {
        float progress = pageCount > 1 ? (position + positionOffset) / (pageCount - 1) : 1f;
        coverView.setAlpha(COVER_ALPHA * (1f - progress));
        coverView.setTranslationX(-(position + positionOffset) * getWidth() * PARALLAX);
    }
}
