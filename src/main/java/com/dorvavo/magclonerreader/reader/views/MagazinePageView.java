/*
 * Builds one reader page as a stack of views: a MagazineView at the bottom, a centred spinner
 * above it, and any further child views such as picker videos and galleries. setup must run before
 * the other methods. It clears the children, adds the spinner, and then inserts the MagazineView
 * at index 0 so the spinner stays on top. Most other public methods pass calls on to the
 * MagazineView, and after clearContent nulls it they do nothing or return a default. releaseViews
 * and stopMedia walk the children to stop video players and galleries; releaseViews also detaches
 * those children.
 */
package com.dorvavo.magclonerreader.reader.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.reader.callbacks.PageSelectionListener;
import com.dorvavo.magclonerreader.reader.callbacks.PickerInteractionListener;
import com.dorvavo.magclonerreader.reader.picker.GalleryPickerView;
import com.dorvavo.magclonerreader.reader.picker.PickerVideoView;
import com.dorvavo.magclonerreader.reader.picker.PickerZoomFrame;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;

/**
 * Container view holding the content of a magazine page, a loading indicator and
 * the picker overlay views (videos, animated galleries) added on top of the page.
 */


public class MagazinePageView extends FrameLayout {

    private static final String TAG = "MagazinePage";
    public Context context;
    public Issue issue;
    /**
     * Used only by requestDisallowIntercept; it stays null until setup runs.
     */
    public ViewPager viewPager;
    private MagazineView pageContent;
    private ProgressBar loadingView;

    /**
     * Only calls the superclass; the view stays empty until setup runs.
     */
    public MagazinePageView(Context context) {
        super(context);
    }

    /**
     * Stores the shared references, then builds the children in a fixed order; every remaining
     * argument goes to the MagazineView, which also receives this view.
     */
    public void setup(Context context, int index,
                      PickerInteractionListener clickCallback, PageSelectionListener zoomOutCallback,
                      boolean loadPickers, ArrayList<Picker> gallerys, Issue issue,
                      ViewPager interceptViewPager, AnalyticsTracker2 tracker) {
        this.issue = issue;
        this.viewPager = interceptViewPager;
        this.context = context;
        // The spinner must be added first, because showLoadingView removes all children.
        showLoadingView(context);
        addPageContent(context,index,clickCallback,zoomOutCallback,loadPickers, gallerys, issue, tracker);
    }

    private void showLoadingView(Context context) {
        // Clears any earlier page, so calling setup again on a reused view starts from empty.
        removeAllViews();

        Logger.verbose(TAG,"Adding Loading View");
        loadingView = new ProgressBar(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        loadingView.setLayoutParams(lp);
        // The tint calls need Lollipop or later; older devices keep the default spinner colour.
        if(DeviceFeatures.isLollipopOrLater()){
            loadingView.setIndeterminateTintMode(PorterDuff.Mode.SRC_IN);
            loadingView.setIndeterminateTintList(ColorStateList.valueOf(getResources().getColor(AppResources.ColorRes.loadingTint)));
        }
        addView(loadingView);
        loadingView.setVisibility(View.VISIBLE);
    }

    private void addPageContent(Context context, int index, PickerInteractionListener clickCallback,
                                PageSelectionListener zoomOutCallback, boolean loadPickers,
                                ArrayList<Picker> gallerys, Issue issue, AnalyticsTracker2 tracker) {
        pageContent = new MagazineView(context,index,clickCallback, zoomOutCallback,loadPickers, gallerys, this, tracker, issue);
        // Index 0 places the page content under the spinner.
        addView(pageContent,0);
    }

    public void setPickers(ArrayList<Picker> pickers) {
       if(pageContent != null)
            pageContent.setPickers(pickers);
    }

    /**
     * Requires setup to have run, since loadingView is created there. The spinner is hidden rather
     * than removed, so releaseViews can recognise it and keep it.
     */
    public void hideLoadingView() {
        Logger.verbose(TAG,"Removing Loading View");
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Resets the content's pages, then removes every child that is neither a MagazineView nor the
     * spinner. Before removal, video players are released and galleries get updateContent.
     */
    public void releaseViews() {
        if(pageContent != null)
            pageContent.resetPages();
        try {
            int childViewCount = getChildCount();
            // Children are collected first and removed in a second loop, because removing inside
            // the index loop would shift the indices and skip views.
            ArrayList<View> viewsToRemove = new ArrayList<>();
            for(int i = 0; i < childViewCount; i ++) {
                try {
                    View v = getChildAt(i);
                    if(!(v instanceof MagazineView) && v != loadingView) {
                        if(v instanceof PickerVideoView) {
                            Logger.verbose(TAG,"Stopping video");
                            ((PickerVideoView) v).releasePlayer();
                        }
                        else if(v instanceof GalleryPickerView){
                            Logger.verbose(TAG,"Stopping animated gallery");
                            ((GalleryPickerView) v).updateContent();
                        }
                        viewsToRemove.add(v);
                    }
                } catch (Exception ignore){
                }
            }
            for(View v:viewsToRemove) {
                try {
                    Logger.verbose(TAG,"Removing view");
                    removeView(v);
                } catch (Exception ignore){
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike releaseViews, keeps all children attached. It releases the players of PickerVideoView
     * children that are PickerZoomFrames and calls updateContent on GalleryPickerView children.
     */
    public void stopMedia(){
        try {
            int childViewCount = getChildCount();
            for(int i = 0; i < childViewCount; i ++) {
                try {
                    View v = getChildAt(i);
                    if(v instanceof PickerZoomFrame) {
                        PickerZoomFrame pb = (PickerZoomFrame)v;
                        if(pb instanceof PickerVideoView) {
                            Logger.verbose(TAG,"Stopping video");
                            ((PickerVideoView) pb).releasePlayer();
                        }
                    } else if(v instanceof GalleryPickerView){
                        Logger.verbose(TAG,"Stopping animated gallery");
                        ((GalleryPickerView)v).updateContent();
                    }
                } catch (Exception ignore){
                }
            }
        } catch (Exception e) {
        }
    }

    public float getZoomScale() {
        // 1.0, meaning no zoom, is returned once the content is cleared or before setup.
        return pageContent != null ? pageContent.zoomScale : 1.0f;
    }

    public void setZoomScale(float zoomScale) {
        if(pageContent != null)
            pageContent.zoomScale = zoomScale;
    }

    /**
     * After this, every forwarding method falls back to its default until setup runs again.
     */
    public void clearContent() {
        if(pageContent != null) {
            pageContent.release();
            pageContent = null;
        }

    }

    public void setBitmaps(Bitmap bitmapLeft, Bitmap bitmapRight) {
        if(pageContent != null)
            pageContent.setBitmaps(bitmapLeft,bitmapRight);
    }

    public void setZoomBitmaps(Bitmap bitmapLeft, Bitmap bitmapRight) {
        // The bitmaps go to setNextBitmaps, not setBitmaps.
        if(pageContent != null)
            pageContent.setNextBitmaps(bitmapLeft,bitmapRight);
    }

    public int getPickerIndex() {
        // Returns the content's touchMode, or -1 when no content exists.
        return pageContent != null ? pageContent.touchMode : -1;
    }

    public boolean isPageZoomed() {
        // A page counts as zoomed when its content holds bitmaps; it reports false after
        // clearContent.
        return pageContent != null ? pageContent.hasBitmaps() : false;
    }

    /**
     * True stops the ViewPager from intercepting touch events for the current gesture; before
     * setup nothing happens.
     */
    public void requestDisallowIntercept(boolean disallowIntercept) {
        if(viewPager != null)
            viewPager.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
