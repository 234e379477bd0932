/*
 * Shows the sub-pages of one scroll page as a vertical list, with one CustomView per sub-page
 * built by the inner adapter. The adapter is attached only once the view has both been configured
 * and measured, and whichever of configure or onMeasure runs second creates it. In jump mode,
 * touch handling snaps the list one page per swipe and tracks currentPage. Otherwise the list
 * scrolls freely and pickers are handled on every bound page. The public lifecycle methods walk
 * the attached children and forward to each CustomView; the suspended and fullyVisible flags they
 * set are read again whenever the adapter binds or recycles a view.
 */
package com.dorvavo.magclonerreader.reader.custombuild;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomScrollPage;
import com.dorvavo.magclonerreader.reader.callbacks.PickerInteractionListener;
import com.dorvavo.magclonerreader.reader.utils.LayoutModeResolver;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.Logger;

public class CustomScrollView extends ListView {

    /**
     * Marks that no jump-mode gesture start is recorded; touchStartY is reset to it after every up
     * or cancel.
     */
    private static final float NO_TOUCH_Y = -1.0f;
    private static final String TAG = "CustomScrollViewPage";
    /**
     * Pixels of vertical travel a jump-mode swipe must exceed to change page, e.g. a drag of 30
     * moves one page while a drag of 20 snaps back.
     */
    private static final int SWIPE_THRESHOLD = 25;
    private static final int SCROLL_DURATION_MS = 200;
    /**
     * Handed to every CustomView through setPage.
     */
    public ListView scrollListView;
    /**
     * Set once the adapter has added pickers to position 0 in jump mode, so later rebinds of that
     * position do not add them again.
     */
    public boolean firstPageShown = false;
    public int position;
    /**
     * Page jump mode snaps to; onTouchEvent keeps it within 0..size-1, while scrollToPage sets it
     * as given.
     */
    int currentPage = 0;
    float touchStartY = NO_TOUCH_Y;
    private Context context;
    private CustomScrollPage scrollPage;
    private int viewWidth;
    private int viewHeight;
    private ViewPager interceptPager;
    private PickerInteractionListener clickCallback;
    private boolean adapterReady = false;
    private PageAdapter pageAdapter;
    private CustomIssue customIssue;
    private AnalyticsTracker2 tracker;
    /**
     * Read by getView for non-jump pages: true makes newly bound views add pickers, false makes
     * them reset pickers.
     */
    public boolean suspended = false;
    public boolean fullyVisible = false;

    public CustomScrollView(Context context) {
        super(context);
        this.context = context;
        // A zero cache hint and zero divider height let pages sit flush with no solid scroll
        // background.
        setCacheColorHint(0);
        requestLayout();
        setDividerHeight(0);
        scrollListView = this;
    }

    /**
     * Must run before any adapter can exist, since PageAdapter and shouldJumpPages read the page
     * and issue set here.
     */
    public void configure(
            CustomScrollPage _scrollPage,
            CustomIssue _customIssue,
            ViewPager _interceptPager,
            PickerInteractionListener _clickCallback,
            int _position,
            AnalyticsTracker2 tracker
    ) {
        scrollPage = _scrollPage;
        customIssue = _customIssue;
        interceptPager = _interceptPager;
        clickCallback = _clickCallback;
        position = _position;
        this.tracker = tracker;

        // Portrait jump pages lose the fast-scroll thumb; landscape jump pages keep it even though
        // they still jump.
        if ( LayoutModeResolver.resolveLayoutMode(getContext())
                == LayoutModeResolver.LayoutMode.PORTRAIT && scrollPage.getIsJump() ) {
            setFastScrollEnabled(false);
            // Jump pages scroll with high friction
            setFriction(1f);

        }
        else {
            setFastScrollEnabled(true);
        }

        // Covers configure arriving after the first measure; when it comes first, onMeasure
        // creates the adapter instead.
        if ( viewWidth > 0 && viewHeight > 0 && !adapterReady ) {
            createAdapter();
        }
    }

    private void createAdapter() {
        pageAdapter = new PageAdapter();
        setAdapter(pageAdapter);
        // Guards against a second adapter; release leaves it true, so neither configure nor
        // onMeasure attaches a new adapter afterwards.
        adapterReady = true;
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // These spec sizes are passed to every CustomView in setPage.
        this.viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        if ( customIssue != null && !adapterReady ) {
            createAdapter();
        }
    }

    /**
     * Get all pickers and trigger them to show and start
     */

    public void resumeAll() {
        // Non-jump mode sets suspended so views bound later also add pickers; a child that fails
        // the cast or the call is skipped.
        if (!shouldJumpPages() ) {
            suspended = true;

            for ( int i = 0; i < getChildCount(); i++ ) {
                try {
                    CustomView view = (CustomView)getChildAt(i);
                    view.addPickers();
                }
                catch (Exception e) {

                }
            }
        }
        else {
            // Jump mode adds pickers only to the current page.
            showPage(currentPage);
        }
    }

    private void showPage(int page) {
        Logger.verbose(TAG, "Adding mPicker to page: " + page);
        // Maps a page to a child index, e.g. first visible position 3 with no headers and page 4
        // gives child 1; a page not attached yields a null child and nothing happens.
        int firstPosition = getFirstVisiblePosition() - getHeaderViewsCount();
        int wantedChild = page - firstPosition;


        try {
            CustomView cv = (CustomView) getChildAt(wantedChild);
            if (cv != null) {
                cv.startHighResLoad();
                cv.addPickers();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refresh the pickers on every visible page
     */

    public void pauseViews() {
        for ( int i = 0; i < getChildCount(); i++ ) {
            try {
                CustomView view = (CustomView)getChildAt(i);
                view.refreshPickers();
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * Start any pickers that have been created
     */

    public void startViews() {
        // Clearing suspended makes views bound later reset rather than add pickers.
        suspended = false;
        for ( int i = 0; i < getChildCount(); i++ ) {
            try {
                CustomView view = (CustomView)getChildAt(i);
                view.resetPickers();
            }
            catch (Exception e) {

            }
        }
    }

    public void release() {
        suspended = false;
        for ( int i = 0; i < getChildCount(); i++ ) {
            try {
                CustomView view = (CustomView)getChildAt(i);
                view.releaseAll();
            }
            catch (Exception e) {

            }
        }
        // Children are released first, then the adapter is detached.
        setAdapter(null);
    }

    public void showAll() {
        fullyVisible = true;
        for ( int i = 0; i < getChildCount(); i++ ) {
            try {
                CustomView view = (CustomView)getChildAt(i);
                view.startHighResLoad();
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * One item per custom page; recycled views are cast straight to CustomView.
     */
    private class PageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero items before configure or when the page list is null, so the list stays
            // empty.
            if ( scrollPage != null && scrollPage.getCustomPages() != null ) {
                return scrollPage.getCustomPages().size();
            }
            else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // No item objects or stable ids are used; getView reads the page list directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CustomView view;

            if ( convertView == null ) {
                view = new CustomView(context);
            }
            else {
                view = (CustomView)convertView;
            }

            boolean topMargin = false;
            boolean bottomMargin = false;

            // Both margins are set for a lone page and for every page in jump mode.
            if ( scrollPage.getCustomPages().size() == 1 || shouldJumpPages() ) {
                topMargin = true;
                bottomMargin = true;
            }

            view.setPage(
                    scrollPage.getCustomPages().get(position),
                    customIssue,
                    topMargin,
                    bottomMargin,
                    viewWidth,
                    viewHeight,
                    interceptPager,
                    clickCallback,
                    scrollListView,
                    tracker,
                    shouldJumpPages()
            );

            if (!shouldJumpPages()) {
                if (suspended) {
                    view.addPickers();
                }
                else {
                    view.resetPickers();
                }
            }
            else { // handle jump pages
                // In jump mode only the first bind of position 0 adds pickers; other pages get
                // them from showPage after a swipe.
                if ( position == 0 && !firstPageShown ) {
                    view.addPickers();
                    firstPageShown = true;
                }
            }

            // High-res loading follows fullyVisible, so a recycled view drops its high-res content
            // unless showAll has run.
            if (fullyVisible) {
                view.startHighResLoad();
            }
            else {
                view.releaseHighRes();
            }
            return view;
        }
    }

    /**
     * Whether this page moves by one whole page per swipe
     */
    private boolean shouldJumpPages() {
        // Jumps when the page is flagged jump and either the issue is landscape or the device is
        // portrait; needs configure to have run, as both fields are dereferenced.
        return (
                (customIssue.isLandscape() && scrollPage.getIsJump())
                || (
                        LayoutModeResolver.resolveLayoutMode(getContext())
                        == LayoutModeResolver.LayoutMode.PORTRAIT
                        && scrollPage.getIsJump()
                )
        );
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        boolean propagate = true;
        if (!shouldJumpPages()) {
            // Non-jump mode is plain list scrolling and returns the list's own result.
            propagate = super.onTouchEvent(ev);
        }
        else { // custom touch for jump pages only
            // The first event of a gesture records its start Y, which is kept until up or cancel.
            if ( touchStartY == NO_TOUCH_Y ) touchStartY = ev.getY();
            // The list still sees the event, but its result is ignored and true is returned so the
            // whole gesture keeps coming here.
            super.onTouchEvent(ev);

            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // E.g. start 500 and up at 460 gives -40, below -25, so the next page, clamped
                    // at the last index; +40 gives the previous page, clamped at 0.
                    final float deltaY = ev.getY() - touchStartY;
                    int lastPage = currentPage;

                    if (deltaY < -SWIPE_THRESHOLD) { // scrolling down
                        currentPage = Math.min(scrollPage.getCustomPages().size() - 1, currentPage + 1);
                    } else if (deltaY > SWIPE_THRESHOLD) { // scrolling up
                        currentPage = Math.max(0, currentPage - 1);
                    }

                    touchStartY = NO_TOUCH_Y;
                    int offset = 0;
                    // Scrolls even when the page is unchanged, so a short drag snaps back to the
                    // page top in 200 ms.
                    smoothScrollToPositionFromTop(currentPage, offset, SCROLL_DURATION_MS);

                    // On a page change, every attached view resets its pickers, then the new page
                    // gets pickers and high-res loading.
                    if (lastPage != currentPage) {
                        this.startViews();
                        showPage(currentPage);
                    }

                default: break;
            }
        }

        return propagate;
    }

    public void scrollToPage(int position) {
        currentPage = position;
        // Uses the list's default scroll duration, not the jump-mode one.
        smoothScrollToPositionFromTop(position, 0);
    }

    public void hideAll() {
        for ( int i = 0; i < getChildCount(); i++ ) {
            try {
                CustomView view = (CustomView)getChildAt(i);
                // Pauses the videos of each attached page without touching pickers.
                view.pauseVideos();
            }
            catch (Exception e) {

            }
        }
    }
}
