/*
 * Shows one magazine page, or a two-page spread, as bitmaps drawn through a single Matrix, and
 * lets the user pan, pinch-zoom, double-tap zoom and fling them. The matrix's scale and
 * translation are read in onDraw and applied to the canvas, so every bitmap and link rectangle is
 * drawn in bitmap pixel coordinates. Touch handling, the fling runnable and the zoom runnables all
 * change that shared matrix and zoomScale, and clamp the translation between zero and minus
 * maxTranslateX/Y. Pending "next" bitmaps, when present, are drawn in place of the current ones
 * until resetPages drops them. Picker links are mapped into the same coordinates and handed to a
 * PickerOverlay for drawing and hit testing. The parent page view is told when the enclosing pager
 * may take over horizontal swipes.
 */
package com.dorvavo.magclonerreader.reader.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.preferences.ReaderPreferences;
import com.dorvavo.magclonerreader.reader.callbacks.PageSelectionListener;
import com.dorvavo.magclonerreader.reader.callbacks.PickerInteractionListener;
import com.dorvavo.magclonerreader.reader.utils.LayoutModeResolver;
import com.dorvavo.magclonerreader.reader.picker.PickerOverlay;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.Logger;

import java.util.ArrayList;

/**
 * Custom view that handles panning, zooming and clickable links on Android Canvas
 */
public class MagazineView extends android.view.View
    {
    /**
     * Holds the link rectangles in bitmap pixel coordinates; it is created only by the full
     * constructor, after initState.
     */
    private PickerOverlay overlay;

    /**
     * Its isInteractive result decides whether double taps zoom, and it is also handed to the
     * overlay for link clicks.
     */
    private PickerInteractionListener clickCallback;
    /**
     * Gets selectPage(zoomOutMode) once the zoom-out animation reaches 1x.
     */
    private PageSelectionListener zoomCallback;

    /**
     * Issue page numbers shown by this view, matched against each Picker's PageNumber; initState
     * derives them from pagePosition and the layout.
     */
    private int leftPage;
    private int rightPage;
    /**
     * Resolved once in initState; it picks the one- or two-bitmap paths in setBitmaps,
     * setNextBitmaps, fitToView, addPickerLinks and onDraw.
     */
    private LayoutModeResolver.LayoutMode pageLayout;

    // View attributes
    private Paint        paint;
    private Context      context;
    /**
     * The current bitmaps and the pending next ones; onDraw draws the next pair in preference
     * whenever either is non-null.
     */
    private Bitmap       leftBitmap,
                         rightBitmap,
                         nextLeftBitmap,  // Bitmap that will show after
                         // user actions 'out of the way'
                         nextRightBitmap;
    /**
     * Filled by onDraw after the canvas is transformed, so it holds the visible area in bitmap
     * pixel coordinates; the overlay uses it for hit testing.
     */
    private Rect         clipBounds;
    /**
     * Zoom relative to the fitted scale that fitToView sets up, so 1 means fitted; it is kept
     * between MIN_SCALE and maxZoom.
     */
    public  float        zoomScale;
    /**
     * Outside the double-page layout, even values show the right-hand page and odd values the
     * left-hand page.
     */
    public  int          pagePosition; // position of issue
    /**
     * Set when setBitmaps falls back to placeholder bitmaps; while it is set onDraw draws no
     * current bitmap and no overlay.
     */
    private boolean      showingPlaceholder = false;
    /**
     * Set during a drag or fling that hits the left or right limit; endTouch copies it into
     * wasAtEdge and then clears it.
     */
    private boolean      atHorizontalEdge = false;
    private boolean      wasAtEdge = false;
    /**
     * The pinch fields hold the finger midpoint and spacing from the previous move; -1 marks them
     * unset, which endTouch restores.
     */
    private float        previousScale,
                         lastPinchScale = -1,
                         pinchScale,
                         pinchStartX = -1,
                         pinchStartY = -1,
                         pinchStartDistance = 0,
                         dragStartX,
                         dragStartY,
                         pivotX,
                         pivotY;
    /**
     * Created without a Looper argument, so it posts the runnables to the thread that builds the
     * view.
     */
    private Handler      handler = new Handler();
    /**
     * Scratch array for Matrix.getValues; index 0 and 4 are the scales, 2 and 5 the translations.
     */
    private float[]      matrixValues;
    /**
     * The single source of scale and translation; fitToView replaces it and the touch, fling and
     * zoom code post changes onto it.
     */
    private Matrix       matrix = new Matrix();
    /**
     * Value passed to zoomCallback.selectPage when the zoom-out animation ends.
     */
    private int zoomOutMode = 2;

    // Constants
    private static final float FLING_THRESHOLD    = 1.5f;
    private static final float MIN_SCALE          = 1f;
    /**
     * Static, so every instance shares it, and each initState overwrites it from the reader
     * preferences.
     */
    private static       float maxZoom            = 3;

    // Public labels to signify which page is which
    public static final int    POSITION_LEFT      = 0,
                               POSITION_RIGHT     = 1,
                               POSITION_CENTER    = 2;

    // Touch state
    public int      touchMode = STATE_IDLE;
    /**
     * STATE_DRAG pans with one finger, STATE_ZOOM pinch-zooms with two, and STATE_IDLE ignores
     * moves until the next ACTION_DOWN.
     */
    static final int STATE_IDLE = 0,
                         STATE_DRAG = 1,
                         STATE_ZOOM = 2;

    /**
     * Half the view space left empty around the fitted page; negative when the page is taller than
     * the view in the fit-to-width layout.
     */
    float            marginX,
                     marginY;
    /**
     * contentWidth and contentHeight are the fitted page size on screen at zoom 1; maxTranslateX
     * and maxTranslateY equal content size times zoomScale minus view size and bound how far the
     * content may shift left or up.
     */
    private float    contentWidth,
                     contentHeight,
                     maxTranslateX,
                     maxTranslateY;
    /**
     * Scratch values written by distance and scaleBy.
     */
    float            deltaX,
                     deltaY,
                     translateX,
                     translateY;
    /**
     * Set by the measure helpers; fitToView does nothing while viewWidth is still 0.
     */
    private int      viewWidth,
                     viewHeight;

    /**
     * Position and time of ACTION_DOWN, which endTouch uses to measure a fling.
     */
    private float touchDownX, touchDownY;
    float spanX;
    private long touchDownTime;

    private GestureDetector gestureDetector;

    /**
     * Keeps the fling runnable running; ACTION_DOWN clears it so a new touch halts a fling.
     */
    private boolean         flinging = false;
    private float           flingVelocityX, flingVelocityY;

    /**
     * Parent page view that hides its loading view and passes on requests to block or allow the
     * pager's intercept.
     */
    private MagazinePageView page; // parent page view
    private ArrayList<Picker> pickers;

    /**
     * Size of the last bitmap drawn, the right one when both are drawn; updateOverlay passes it to
     * the overlay.
     */
    int lastBitmapHeight = 0;
    int lastBitmapWidth = 0;

    /*
     * Zoom animators
     */
    private float scaleStep;
    /**
     * Each run multiplies zoomScale by 1.05 and posts itself again, so going from 1 to a maxZoom
     * of 3 takes 22 full steps (1.05^22 ≈ 2.93) and one clamped step.
     */
    private Runnable zoomInRunnable = new Runnable()
        {
        @Override
        public void run()
            {
            scaleStep = 1.05f;

            float origScale = zoomScale;

            zoomScale *= scaleStep;

            // When the step would pass maxZoom, the step is reduced so the product lands on it
            // exactly: from 2.93 the step becomes 3 / 2.93 ≈ 1.024. The loop stops here because
            // nothing is reposted.
            if (zoomScale > maxZoom)
                {
                // break out of loop
                zoomScale = maxZoom;

                // scale only by the remainder up to the max zoom
                scaleStep = maxZoom / origScale;

                // Equals zoomScale × contentWidth − viewWidth: with a 1000 px view, 100 px margins
                // and zoom 3 it gives 3 × 800 − 1000 = 1400 px of pan room.
                maxTranslateX = (viewWidth * zoomScale) - viewWidth - (marginX * 2 * zoomScale);
                maxTranslateY = (viewHeight * zoomScale) - viewHeight - (marginY * 2 * zoomScale);

                // The animation scales about the double-tap point stored in pivotX/pivotY.
                matrix.postScale(scaleStep, scaleStep, pivotX, pivotY);
                invalidate();
                }
            else
                {
                maxTranslateX = (viewWidth * zoomScale) - viewWidth - (marginX * 2 * zoomScale);
                maxTranslateY = (viewHeight * zoomScale) - viewHeight - (marginY * 2 * zoomScale);

                matrix.postScale(scaleStep, scaleStep, pivotX, pivotY);
                // Posted with no delay, so one step runs per turn of the handler's queue until the
                // limit is reached.
                handler.post(zoomInRunnable);
                postInvalidate();
                }
            }
        };

    /**
     * Shrinks by 0.95 per run through scaleBy, which also pulls the translation back inside its
     * limits, until zoomScale reaches MIN_SCALE.
     */
    private Runnable zoomOutRunnable = new Runnable()
        {
        @Override
        public void run()
            {
            scaleStep = .95f;

            float origScale = zoomScale;

            zoomScale *= scaleStep;

            if (zoomScale < MIN_SCALE)
                {
                // break out of loop
                zoomScale = MIN_SCALE;

                // The last step goes exactly back to 1x: from 1.02 it is 1 / 1.02 ≈ 0.98 instead
                // of 0.95.
                scaleStep = MIN_SCALE / origScale;

                scaleBy(scaleStep);
                // Called once, when the animation ends at 1x.
                zoomCallback.selectPage(zoomOutMode);
                postInvalidate();
                }
            else
                {
                scaleBy(scaleStep);
                handler.post(zoomOutRunnable);
                postInvalidate();
                }
            }
        };

    /*
     * Constructors
     */
    public MagazineView(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);

        // Keeps the application context; the full constructor replaces it with the context it was
        // given.
        this.context = context.getApplicationContext();
        }

    /**
     * The only constructor that runs initState and creates the overlay; the other two leave the
     * page numbers, gesture detector, paint and overlay unset.
     */
    public MagazineView(Context context, int position, PickerInteractionListener clickCallback, PageSelectionListener zoomOutCallback, boolean canSwitchPage, ArrayList<Picker> linkArray, MagazinePageView _magazinePage, AnalyticsTracker2 tracker, Issue issue)
        {
        this(context, null, 0);

        this.pagePosition = position;
        // Replaces the application context stored by the chained constructor with the caller's
        // context.
        this.context = context;

        this.clickCallback = clickCallback;
        this.zoomCallback = zoomOutCallback;

        this.pickers = linkArray;

        this.page = _magazinePage;

        // Must follow the pagePosition assignment, because initState derives leftPage and
        // rightPage from it.
        initState();

        // Built after initState and given the parent page and click callback; setBitmaps and the
        // other drawing methods call it without a null check.
        overlay = new PickerOverlay(context, page, clickCallback, tracker, issue);
        }

    public MagazineView(Context context, AttributeSet attrs)
        {
        this(context, attrs, 0);

        this.context = context.getApplicationContext();
        }

    /**
     * Replaces the picker list; links are rebuilt only for pending next bitmaps, and current pages
     * pick up the new list on their next setBitmaps or resetPages.
     */
    public void setPickers(ArrayList<Picker> picker)
        {
        pickers = picker;

        // Both next bitmaps are re-linked here, after the previous links are cleared.
        if (nextLeftBitmap != null || nextRightBitmap != null)
            {
            // Cleared first so no picker from the old list stays in the overlay.
            overlay.removeAllPoints();
            addPickerLinks(nextLeftBitmap, leftPage);
            addPickerLinks(nextRightBitmap, rightPage);
            }

        // Passing true lets the overlay drop its views when the conditions in updateOverlay are
        // not met.
        updateOverlay(true);

        invalidate();
        }

    /**
     * Sets up drawing state, reads max zoom and layout, and maps pagePosition to issue page
     * numbers.
     */
    private void initState()
        {
        matrix.setTranslate(1f, 1f);
        matrixValues = new float[9];
        clipBounds = new Rect(0, 0, 0, 0);
        paint = new Paint();
        paint.setFilterBitmap(true);
        // Overwrites the static value shared by all instances.
        maxZoom = ReaderPreferences.getMaxZoom(context);

        gestureDetector = new GestureDetector(context, new GestureListener());

        pageLayout = LayoutModeResolver.resolveLayoutMode(context);

        if (pageLayout == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE)
            {
            // In the double-page layout each position covers two pages: position 3 gives left 5
            // and right 6.
            leftPage = pagePosition + (pagePosition - 1);
            rightPage = pagePosition + (pagePosition - 1) + 1;
            }
        else
            {
            // Otherwise the pages are paired by parity: position 4 gives 3 and 4, position 5 gives
            // 5 and 6.
            if (pagePosition % 2 == 0)
                {
                leftPage = pagePosition - 1;
                rightPage = pagePosition;
                }
            else
                {
                leftPage = pagePosition;
                rightPage = pagePosition + 1;
                }
            }
        }

    /**
     * Replaces the current bitmaps, rebuilds their links and refits the matrix; if both arguments
     * are null it decodes placeholder bitmaps instead.
     */
    public void setBitmaps(Bitmap bitmapLeft, Bitmap bitmapRight)
        {
        // Links from the previous bitmaps are removed before the new ones are added.
        overlay.removeAllPoints();

        if (bitmapLeft != null || bitmapRight != null)
            {
            // At least one real bitmap arrived, so the parent's loading view is hidden.
            showingPlaceholder = false;
            page.hideLoadingView();
            }
        else
            {
            // load placeholder
            bitmapLeft = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.page_placeholder);
            bitmapRight = BitmapFactory.decodeResource(context.getResources(), AppResources.DrawableIds.page_placeholder);

            showingPlaceholder = true;
            }

        // In the double-page layout both bitmaps are stored and linked, and the fit uses the left
        // one unless it is null.
        if (pageLayout == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE)
            {
            leftBitmap = bitmapLeft;
            addPickerLinks(bitmapLeft, leftPage);

            rightBitmap = bitmapRight;
            addPickerLinks(bitmapRight, rightPage);

            if (leftBitmap == null)
                {
                fitToView(bitmapRight);
                }
            else
                {
                fitToView(bitmapLeft);
                }
            }
        else
            {
            // In single-page layouts only the bitmap matching pagePosition's parity is kept; the
            // other argument is ignored.
            if ((pagePosition % 2) == 0)
                {
                // right page
                rightBitmap = bitmapRight;
                addPickerLinks(bitmapRight, rightPage);
                fitToView(bitmapRight);
                }
            else
                {
                // left page
                leftBitmap = bitmapLeft;
                addPickerLinks(bitmapLeft, leftPage);
                fitToView(bitmapLeft);
                }
            }

        invalidate();
        }

    /**
     * Stores bitmaps that onDraw shows in place of the current ones until resetPages; the current
     * bitmaps are left untouched.
     */
    public void setNextBitmaps(Bitmap bitmapLeft, Bitmap bitmapRight)
        {
        // With nothing to show, it only redraws, so current bitmaps and links stay as they were.
        if (bitmapLeft == null && bitmapRight == null)
            {
            invalidate();
            return;
            }
        else
            {
            page.hideLoadingView();
            }

        // The overlay now holds only the next pages' links; resetPages restores the current ones.
        overlay.removeAllPoints();

        if (pageLayout == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE)
            {
            nextLeftBitmap = bitmapLeft;
            addPickerLinks(bitmapLeft, leftPage);

            nextRightBitmap = bitmapRight;
            addPickerLinks(bitmapRight, rightPage);

            if (bitmapLeft == null)
                {
                fitToView(bitmapRight);
                }
            else
                {
                fitToView(bitmapLeft);
                }
            }
        else
            {
            if ((pagePosition % 2) == 0)
                {
                // right page
                nextRightBitmap = bitmapRight;
                addPickerLinks(bitmapRight, rightPage);
                fitToView(bitmapRight);
                }
            else
                {
                // left page
                nextLeftBitmap = bitmapLeft;
                addPickerLinks(bitmapLeft, leftPage);
                fitToView(bitmapLeft);
                }
            }

        invalidate();
        }

    /**
     * Adds an overlay rectangle for every picker on the given issue page, scaled from its
     * fractional corners to the bitmap's pixel size; a null bitmap or null picker list adds
     * nothing.
     */
    private void addPickerLinks(Bitmap bitmap, int page)
        {
        if (bitmap != null)
            {
            if (pickers != null)
                {
                for (Picker obj: pickers)
                    {
                    // The parameter page shadows the parent page view field inside this method.
                    if (obj.PageNumber == page)
                        {
                        // Corners are fractions of the page: TopLeftX 0.25 on an 800 px wide
                        // bitmap gives left 200.
                        float left = Float.valueOf(obj.TopLeftX * bitmap.getWidth());
                        float top = Float.valueOf(obj.TopLeftY * bitmap.getHeight());
                        float right = Float.valueOf(obj.BottomRightX * bitmap.getWidth());
                        float bottom = Float.valueOf(obj.BottomRightY * bitmap.getHeight());

                        // The right page is drawn at x equal to its own width in onDraw, so its
                        // links move by the same amount: that 200 becomes 1000.
                        if (page == rightPage && pageLayout == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE)
                            {
                            // if showing a double page spread, offset right page picker by left page width
                            left += bitmap.getWidth();
                            right += bitmap.getWidth();
                            }

                        // Duplicate pickers on the same page each add their own rectangle.
                        overlay.addPoint(obj, left, top, right, bottom, obj.LinkTypeId);
                        }
                    }
                }
            }
        }

    /**
     * Fit image to view. Responsible for setting zoom levels, margins, etc
     */
    private void fitToView(Bitmap bitmap)
        {
        // Does nothing before the first measure, because viewWidth is still 0; onMeasure refits
        // later.
        if (bitmap != null && viewWidth != 0)
            {
            // A new matrix drops all earlier zoom and pan.
            matrix = new Matrix();
            matrix.setTranslate(1f, 1f);
            matrixValues = new float[9];

            // In the double-page layout two bitmaps of this width sit side by side, so the width
            // is counted twice.
            int orientModifier = 1;

            if (pageLayout == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE)
                {
                // shift when showing two landscape pages
                orientModifier = 2;
                }

            // For a 1600×1000 view and a 600×900 page in the double-page layout, scaleX = 1600 /
            // 1200 ≈ 1.33 and scaleY = 1000 / 900 ≈ 1.11.
            float scaleX = (float) viewWidth / (bitmap.getWidth() * orientModifier);
            float scaleY = (float) viewHeight / bitmap.getHeight();
            float scale;

            // Fit-to-width uses scaleX even when the page then overflows the view vertically; the
            // other layouts take the smaller scale, 1.11 in that example.
            if (pageLayout == LayoutModeResolver.LayoutMode.LANDSCAPE_SINGLE_PAGE)
                {
                // Maximize width of page
                scale = scaleX;
                }
            else
                {
                // Choose smallest scale value, so that width & height are both maximized
                scale = Math.min(scaleX, scaleY);
                }

            // setScale replaces everything in the matrix, so the page starts at the origin with
            // the fitted scale.
            matrix.setScale(scale, scale, 0, 0);

            // Zoom is measured from this fitted scale.
            zoomScale = 1;

            // Center image
            marginX = viewWidth - (bitmap.getWidth() * orientModifier * scale);
            // Continuing the example: marginX = (1600 − 1200 × 1.11) / 2 ≈ 133 and marginY = 0; in
            // fit-to-width the same page gives scale 2.67, a 2400 px tall page and marginY = −700.
            marginY = viewHeight - (bitmap.getHeight() * scale);

            marginX /= 2;
            marginY /= 2;

            // Fit-to-width keeps the page at the top-left, so its vertical pan starts at
            // translation 0.
            if (pageLayout != LayoutModeResolver.LayoutMode.LANDSCAPE_SINGLE_PAGE)
                {
                // Do NOT center when showing single page fit to width
                matrix.postTranslate(marginX, marginY);
                }

            // Width & height of the actual magazine bitmap width
            contentWidth = viewWidth - (marginX * 2);
            // In the fit-to-width example contentHeight = 1000 + 1400 = 2400, the on-screen height
            // of the page.
            contentHeight = viewHeight - (marginY * 2);

            // At zoom 1 this is often negative, such as 1333 − 1600 = −267; in the fit-to-width
            // example maxTranslateY = 2400 − 1000 = 1400, so the page can pan up by 1400 px.
            maxTranslateX = (viewWidth * zoomScale) - viewWidth - (marginX * 2 * zoomScale);
            maxTranslateY = (viewHeight * zoomScale) - viewHeight - (marginY * 2 * zoomScale);

            invalidate();
            }
        }

    /**
     * Recycles the pending next-page bitmaps and restores the current pages and their links
     */
    public void resetPages()
        {
        // The next bitmaps are recycled here, so callers must not use them after this call.
        if (nextLeftBitmap != null)
            {
            nextLeftBitmap.recycle();
            }

        if (nextRightBitmap != null)
            {
            nextRightBitmap.recycle();
            }

        // With both next fields null, onDraw and updateOverlay go back to the current bitmaps.
        nextLeftBitmap = null;
        nextRightBitmap = null;

        // Refitting resets zoom and pan; if both current bitmaps are null, fitToView gets null and
        // does nothing.
        if (leftBitmap != null)
            {
            fitToView(leftBitmap);
            }
        else
            {
            fitToView(rightBitmap);
            }

        // The overlay is rebuilt from the current pages so their links replace the next pages'
        // links.
        overlay.removeAllPoints();

        addPickerLinks(leftBitmap, leftPage);
        addPickerLinks(rightBitmap, rightPage);

        invalidate();
        }

    /* .................................................................................................
     * Draw the magazine page bitmaps onto the canvas
     */
    @Override
    public void onDraw(Canvas canvas)
        {
        super.onDraw(canvas);

        matrix.getValues(matrixValues); // MUST get values if magazine page drawn was changed, else will read old values

        // Translate and scale the canvas
        canvas.translate(matrixValues[2], matrixValues[5]);
        // Translating before scaling means the bitmaps can be drawn in their own pixel coordinates
        // while the translation stays in screen pixels.
        canvas.scale(matrixValues[0], matrixValues[4]);

        // The pending pair wins over the current one whenever either next bitmap is set.
        if (nextLeftBitmap != null || nextRightBitmap != null)
            {
            if (pageLayout == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE)
                {
                if (nextLeftBitmap != null && !nextLeftBitmap.isRecycled())
                    {
                    canvas.drawBitmap(nextLeftBitmap, 0f, 0f, paint);
                    // Recycled bitmaps are skipped, because Canvas throws on drawing one.
                    lastBitmapWidth = nextLeftBitmap.getWidth();
                    lastBitmapHeight = nextLeftBitmap.getHeight();
                    }

                if (nextRightBitmap != null && !nextRightBitmap.isRecycled())
                    {
                    // The right page is placed at x equal to its own width, the same offset
                    // addPickerLinks gives its links.
                    canvas.drawBitmap(nextRightBitmap, nextRightBitmap.getWidth(), 0f, paint);
                    lastBitmapWidth = nextRightBitmap.getWidth();
                    lastBitmapHeight = nextRightBitmap.getHeight();
                    }
                }
            else
                {
                // Single-page layouts draw the one bitmap chosen by pagePosition's parity at the
                // origin.
                if (pagePosition % 2 == 0)
                    {
                    // right page
                    if (nextRightBitmap != null && !nextRightBitmap.isRecycled())
                        {
                        canvas.drawBitmap(nextRightBitmap, 0f, 0f, paint);
                        lastBitmapWidth = nextRightBitmap.getWidth();
                        lastBitmapHeight = nextRightBitmap.getHeight();
                        }
                    }
                else
                    {
                    // left page
                    if (nextLeftBitmap != null && !nextLeftBitmap.isRecycled())
                        {
                        canvas.drawBitmap(nextLeftBitmap, 0f, 0f, paint);
                        lastBitmapWidth = nextLeftBitmap.getWidth();
                        lastBitmapHeight = nextLeftBitmap.getHeight();
                        }
                    }
                }

            overlay.draw(canvas, /* showing next? */ true);
            }
        else
            {
            // While placeholders are set, nothing from the current pair is drawn.
            if (!showingPlaceholder)
                {
                if (pageLayout == LayoutModeResolver.LayoutMode.LANDSCAPE_DOUBLE_PAGE)
                    {
                    if (leftBitmap != null && !leftBitmap.isRecycled())
                        {
                        canvas.drawBitmap(leftBitmap, 0f, 0f, paint);
                        lastBitmapWidth = leftBitmap.getWidth();
                        lastBitmapHeight = leftBitmap.getHeight();
                        }

                    if (rightBitmap != null && !rightBitmap.isRecycled())
                        {
                        canvas.drawBitmap(rightBitmap, rightBitmap.getWidth(), 0f, paint);
                        lastBitmapWidth = rightBitmap.getWidth();
                        lastBitmapHeight = rightBitmap.getHeight();
                        }
                    }
                else
                    {
                    if (pagePosition % 2 == 0)
                        {
                        // right page
                        if (rightBitmap != null && !rightBitmap.isRecycled())
                            {
                            canvas.drawBitmap(rightBitmap, 0f, 0f, paint);
                            lastBitmapWidth = rightBitmap.getWidth();
                            lastBitmapHeight = rightBitmap.getHeight();
                            }
                        }
                    else
                        {
                        // left page
                        if (leftBitmap != null && !leftBitmap.isRecycled())
                            {
                            canvas.drawBitmap(leftBitmap, 0f, 0f, paint);
                            lastBitmapWidth = leftBitmap.getWidth();
                            lastBitmapHeight = leftBitmap.getHeight();
                            }
                        }
                    }

                overlay.draw(canvas, /* showing next? */ false);
                }
            }

        // Read after the transform, so the bounds are in bitmap pixel coordinates.
        canvas.getClipBounds(clipBounds);

        // Drawing never removes overlay views; it only updates them when updateOverlay's
        // conditions hold.
        updateOverlay(false);
        }

    /**
     * Handles touch events for panning and pinch zooming
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev)
        {
        try
            {
            updateOverlay(true); // in case a pinch zoom event ends outside of a link, need to properly set as visible

            gestureDetector.onTouchEvent(ev); // detects single and double taps

            // The current translation is read once and used by the drag clamps below.
            matrix.getValues(matrixValues);

            float x = matrixValues[2],
                    y = matrixValues[5];

            final int action = ev.getAction();

            // Masking strips the pointer index from the action so pointer-down and pointer-up
            // events match their cases.
            switch (action & MotionEvent.ACTION_MASK)
                {
                case MotionEvent.ACTION_DOWN:

                    // A new touch stops any fling still running.
                    flinging = false;

                    // Initialise tap coordinates and time
                    touchDownX = ev.getX();
                    touchDownY = ev.getY();
                    touchDownTime = System.currentTimeMillis();

                    // The pointer count picks the mode; a second finger that lands later is
                    // handled by the move branch instead.
                    if (ev.getPointerCount() == 1)
                        {
                        dragStartX = ev.getX();
                        dragStartY = ev.getY();
                        touchMode = MagazineView.STATE_DRAG;
                        }
                    else if (ev.getPointerCount() == 2) /* Two finger pinch to Zoom */
                        {
                        touchMode = MagazineView.STATE_ZOOM;

                        pinchStartX = midpoint(ev.getX(0), ev.getX(1));
                        pinchStartY = midpoint(ev.getY(0), ev.getY(1));
                        pinchStartDistance = distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));

                        page.requestDisallowIntercept(true); // stop viewpager scrolling
                        }

                    // Lets the overlay show a link under the finger as pressed, using the clip
                    // bounds from the last draw.
                    overlay.markPressed(ev, clipBounds, matrix, matrixValues); // update links's view states for 'pressed'

                    break;

                // A second finger needs nothing here, because ACTION_MOVE sets the pinch start
                // when it finds the values unset.
                case MotionEvent.ACTION_POINTER_DOWN:

                    break;

                // Lifting one finger of a pinch also ends the touch, so the remaining finger does
                // not pan until a new ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:

                    endTouch();

                    break;

                case MotionEvent.ACTION_MOVE:

                    // Handle Multi-touch Zooming
                    if (ev.getPointerCount() == 2)
                        {
                        // A two-finger move switches to zoom even if the touch started as a drag.
                        touchMode = MagazineView.STATE_ZOOM;

                        // A pinch begun after a single-finger down still has its start values at
                        // -1, so they are taken from the current pointers.
                        if (pinchStartX == -1 || pinchStartY == -1 || pinchStartDistance == -1)
                            {
                            pinchStartX = midpoint(ev.getX(0), ev.getX(1));
                            pinchStartY = midpoint(ev.getY(0), ev.getY(1));
                            pinchStartDistance = distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));
                            }

                        overlay.resetPressed(); // update these things, 2-finger zood shouldn't be over links
                        page.requestDisallowIntercept(true); // stop viewpager scrolling
                        }
                    else if (ev.getPointerCount() == 1 && touchMode == MagazineView.STATE_ZOOM)
                        {
                        // Final finger was raised, but no release event was fired
                        page.requestDisallowIntercept(false); // allow viewpager scrolling
                        break; // stop from jumping after zooming
                        }

                    // Handle dragging
                    if (touchMode == MagazineView.STATE_DRAG)
                        {
                        // On devices where real display size is available, a move exactly on the
                        // top or bottom pixel row returns false without panning or redrawing.
                        if (DeviceFeatures.supportsRealDisplaySize())
                            {
                            Logger.verbose("DRAG", "Y: " + ev.getY());

                            if (ev.getY() == 0 || ev.getY() == viewHeight)
                                {
                                return false;
                                }
                            }

                        float curX = ev.getX();
                        float curY = ev.getY();

                        // Moves are applied incrementally, relative to the previous move event.
                        float dx = (curX - dragStartX);
                        float dy = (curY - dragStartY);

                        // Rounded so that a page that exactly fits counts as fitting and is not
                        // panned along that axis.
                        float scaleWidth = Math.round(contentWidth * zoomScale);
                        float scaleHeight = Math.round(contentHeight * zoomScale);

                        if (scaleWidth < viewWidth)
                            {
                            // When the zoomed page is narrower than the view, only vertical
                            // panning is allowed, within 0 to −maxTranslateY.
                            dx = 0;

                            // Horizontally centered, don't scroll horizontally
                            if ((y + dy) > 0)
                                {
                                // If y = −100 and dy = +150, y + dy = 50 > 0, so dy becomes 100
                                // and the page stops at translation 0.
                                dy = -y;
                                }
                            else if ((y + dy) < -maxTranslateY)
                                {
                                dy = -(maxTranslateY + y);
                                }

                            // With no horizontal pan possible, the pager may take horizontal
                            // swipes.
                            page.requestDisallowIntercept(false); // enable scrolling viewpager
                            }
                        else if (scaleHeight < viewHeight)
                            {
                            // Vertically centered, don't scroll vertically
                            dy = 0;

                            // Page fits vertically, so pan only horizontally and clamp x to 0
                            // through −maxTranslateX.
                            if ((x + dx) > 0)
                                {
                                dx = -x;
                                }
                            else if ((x + dx) < -maxTranslateX)
                                {
                                dx = -(maxTranslateX + x);
                                }

                            page.requestDisallowIntercept(false); // enable scrolling viewpager
                            }
                        else
                            {
                            // Check edge detection

                            // --------------------------------------------------------------------------------
                            // Workout X
                            if ((x + dx) > 0)
                                {
                                // Hitting a horizontal limit while zoomed lets the pager take over
                                // only if the previous gesture already ended at an edge, so a page
                                // turn needs a second swipe after reaching the edge.
                                Logger.verbose("Intercept", "" + wasAtEdge);

                                page.requestDisallowIntercept(!wasAtEdge); // let the viewpager scroll only if the previous drag already ended at the edge

                                dx = -x;
                                // at horizontal edge
                                atHorizontalEdge = true;
                                }
                            else if ((x + dx) < -maxTranslateX)
                                {
                                Logger.verbose("Intercept", "" + wasAtEdge);

                                page.requestDisallowIntercept(!wasAtEdge);

                                dx = -(maxTranslateX + x);
                                // at horizontal edge
                                atHorizontalEdge = true;
                                }
                            else
                                {
                                // Not at horizontal edge, disallow viewpager's touch events
                                atHorizontalEdge = false;
                                page.requestDisallowIntercept(true); // disable scrolling viewpager
                                }

                            // Workout Y
                            // --------------------------------------------------------------------------------
                            if ((y + dy) > 0)
                                {
                                // at vertical edge (top)
                                dy = -y;
                                }
                            else if ((y + dy) < -maxTranslateY)
                                {
                                // at vertical edge (bottom)
                                dy = -(maxTranslateY + y);
                                }
                            }

                        // Applied after the clamps, so the translation stays inside its limits.
                        matrix.postTranslate(dx, dy);

                        // The next move measures from here, keeping deltas incremental.
                        dragStartX = curX;
                        dragStartY = curY;
                        }
                    else if (touchMode == MagazineView.STATE_ZOOM)
                        {
                        overlay.resetPressed();

                        if (pinchStartX != -1 && pinchStartY != -1 && pinchStartDistance != -1)
                            {
                            // The ratio of the current finger spacing to the previous move's
                            // spacing, so each move scales incrementally.
                            pinchScale = distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1)) / pinchStartDistance;

                            // Pinching in while already at 1x is consumed without changing
                            // anything.
                            if (pinchScale < MIN_SCALE && zoomScale <= MIN_SCALE)
                                {
                                // capture gesture, do nothing
                                break;
                                }

                            previousScale = zoomScale;
                            zoomScale *= pinchScale;

                            // The ratio is reduced so the total lands on the limit: zoomScale 2.8
                            // with ratio 1.2 would give 3.36, so with a maxZoom of 3 the ratio
                            // becomes 3 / 2.8 ≈ 1.07.
                            if (zoomScale > maxZoom)
                                {
                                zoomScale = maxZoom;
                                pinchScale = maxZoom / previousScale;
                                }
                            else if (zoomScale < MIN_SCALE)
                                {
                                zoomScale = MIN_SCALE;
                                pinchScale = MIN_SCALE / previousScale;
                                }

                            // The pivot is the current finger midpoint, which scaleBy uses when
                            // the page overflows the view in both directions.
                            pivotX = midpoint(ev.getX(0), ev.getX(1));
                            pivotY = midpoint(ev.getY(0), ev.getY(1));
                            float movx = pivotX - pinchStartX;
                            float movy = pivotY - pinchStartY;

                            // Moving both fingers together pans the page by the midpoint's
                            // movement before scaling.
                            matrix.postTranslate(movx, movy);
                            scaleBy(pinchScale);

                            // Storing the current midpoint and spacing makes the next move's ratio
                            // and pan relative to this one.
                            pinchStartX = pivotX;
                            pinchStartY = pivotY;
                            pinchStartDistance = distance(ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1));

                            page.requestDisallowIntercept(true); // disallow viewpager
                            }
                        }

                    break;

                }

            // Every handled event redraws, even one that changed nothing.
            invalidate();
            }
        catch (Exception e)
            {
            // Any exception is printed and the event is still reported as consumed.
            e.printStackTrace();
            }

        // Apart from the edge-row case above, every event is reported as consumed.
        return true;
        }

    /**
     * Ends a touch: records the edge state, clears the pinch, and starts a fling if the gesture
     * was short.
     */
    private void endTouch()
        {
        // Carried to the next gesture, where it decides whether hitting the edge hands the swipe
        // to the pager.
        wasAtEdge = atHorizontalEdge;
        atHorizontalEdge = false;

        overlay.resetPressed();
        invalidate();

        // Initialise pinch
        touchMode = STATE_IDLE;
        // -1 marks the pinch start as unset so the next pinch re-initialises it.
        pinchStartX = -1;
        pinchStartY = -1;
        pinchStartDistance = -1;
        lastPinchScale = pinchScale;

        // check for a quick drag (fling)
        long dragTime = System.currentTimeMillis() - touchDownTime;
        long tapThreshold = 400; // ms

        // Only gestures of 400 ms or less are measured for a fling.
        if (dragTime <= tapThreshold)
            {
            // A zero duration is replaced by 200 ms so the velocity is not divided by zero.
            if (dragTime == 0)
                {
                dragTime = 200;
                } /* Check for divide by 0 */

            // dragStartX/Y hold the last move position, or the down position if there was no move.
            float flingXLength = dragStartX - touchDownX;
            float flingYLength = dragStartY - touchDownY;

            // Dividing by dragTime / 2000 doubles the speed in px/s: 100 px in 200 ms gives 100 /
            // 0.1 = 1000.
            flingVelocityX = (flingXLength / (dragTime / 2000f));
            flingVelocityY = (flingYLength / (dragTime / 2000f));

            // With a threshold of 1.5 px/s nearly any movement starts a fling, while a tap with no
            // movement gives 0 and does not.
            if (Math.max(Math.abs(flingVelocityX), Math.abs(flingVelocityY)) > FLING_THRESHOLD)
                {
                flinging = true;
                handler.post(flingRunnable);
                }

            // Any short gesture lets the pager intercept again.
            page.requestDisallowIntercept(false); // scroll viewpager
            }
        }

    /**
     * Returns the point halfway between two coordinates, also storing their difference in spanX.
     */
    private float midpoint(float pos1, float pos2)
        {
        spanX = pos2 - pos1;
        return pos1 + (spanX * 0.5f);
        }

    /**
     * Euclidean distance; note the argument order is both x values first, then both y values.
     */
    private float distance(float x1, float x2, float y1, float y2)
        {
        deltaX = x2 - x1;
        deltaY = y2 - y1;
        return (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        }

    /**
     * Method to scale that accounts for centering of images
     */
    private void scaleBy(float scaleFactor)
        {
        // Callers update zoomScale before calling, so the pan limits are recomputed for the new
        // zoom.
        maxTranslateX = (viewWidth * zoomScale) - viewWidth - (marginX * 2 * zoomScale);
        maxTranslateY = (viewHeight * zoomScale) - viewHeight - (marginY * 2 * zoomScale);

        // If the zoomed page fits the view in either direction, scaling is done about the view
        // centre instead of the pinch point; viewWidth / 2 is integer division.
        if ((contentWidth * zoomScale <= viewWidth) || (contentHeight * zoomScale <= viewHeight))
            {
            // ensure the image is still in the view
            matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);

            // Only shrinking can push the page past its limits, so the clamps run only then.
            if (scaleFactor < MIN_SCALE)
                {
                matrix.getValues(matrixValues);

                translateX = matrixValues[2];
                translateY = matrixValues[5];

                if (scaleFactor < MIN_SCALE)
                    {
                    // If the page now fits horizontally, only the vertical translation is clamped;
                    // otherwise only the horizontal one.
                    if (Math.round(contentWidth * zoomScale) < viewWidth)
                        {
                        // Horizontally centered, don't scroll horizontally
                        if (translateY < -maxTranslateY)
                            {
                            matrix.postTranslate(0f, -(translateY + maxTranslateY));
                            }
                        else if (translateY > 0)
                            {
                            matrix.postTranslate(0f, -translateY);
                            }
                        }
                    else
                        {
                        // Can scroll content horizontally
                        if (translateX < -maxTranslateX)
                            {
                            matrix.postTranslate(-(translateX + maxTranslateX), 0f);
                            }
                        else if (translateX > 0)
                            {
                            matrix.postTranslate(-translateX, 0f);
                            }
                        }
                    }
                }
            }
        else
            {
            // Page overflows the view in both directions, so scale about the pinch or tap point.
            matrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);

            matrix.getValues(matrixValues);

            translateX = matrixValues[2];
            translateY = matrixValues[5];

            // When shrinking, each axis is pulled back into its 0 to −maxTranslate range.
            if (scaleFactor < MIN_SCALE)
                {
                if (translateX < -maxTranslateX)
                    {
                    matrix.postTranslate(-(translateX + maxTranslateX), 0f);
                    }
                else if (translateX > 0)
                    {
                    matrix.postTranslate(-translateX, 0f);
                    }
                if (translateY < -maxTranslateY)
                    {
                    matrix.postTranslate(0f, -(translateY + maxTranslateY));
                    }
                else if (translateY > 0)
                    {
                    matrix.postTranslate(0f, -translateY);
                    }
                }
            }
        }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
        // Decides the size used for fitting and refits the matrix when the helper reports a new
        // size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        boolean viewSizeChanged;

        // Uses the full display size where that is available, otherwise the measure spec.
        if (DeviceFeatures.supportsRealDisplaySize())
            {
            viewSizeChanged = measureWithRealDisplay(widthMeasureSpec, heightMeasureSpec);
            }
        else
            {
            viewSizeChanged = measureWithSpec(widthMeasureSpec, heightMeasureSpec);
            }

        // The helpers return false when width and height both differ from the stored values, as on
        // the first measure or a rotation from 1600×1000 to 1000×1600; a change in only one
        // dimension returns true and does not refit.
        if (!viewSizeChanged)
            {
            Logger.verbose("onMeasure", "viewWidth: " + viewWidth + ", viewHeight: " + viewHeight);

            if (leftBitmap != null)
                {
                fitToView(leftBitmap);
                }
            else
                {
                fitToView(rightBitmap);
                }

            invalidate();
            }
        }

    /**
     * Stores the spec size and returns false only if both dimensions changed.
     */
    public boolean measureWithSpec(int widthMeasureSpec, int heightMeasureSpec)
        {
        /* First call to onMeasure() */
        if (viewWidth != MeasureSpec.getSize(widthMeasureSpec) && viewHeight != MeasureSpec.getSize(heightMeasureSpec))
            {
            /* View width changed */
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            return false;
            }
        else
            {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            Logger.verbose("onMeasure", "viewWidth: " + viewWidth + ", viewHeight: " + viewHeight);

            return true;
            }
        }

    /**
     * Display.getRealSize needs API level 17, hence the target annotation; the returned size
     * includes areas such as system bars.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean measureWithRealDisplay(int widthMeasureSpec, int heightMeasureSpec)
        {
        try
            {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            // The display size is stored as the view size no matter what the parent offered.
            display.getRealSize(size);

            int width = size.x;
            int height = size.y;

            /* First call to onMeasure() */
            if (width != viewWidth && height != viewHeight)
                {
                /* View width changed */
                viewWidth = width;
                viewHeight = height;

                return false;
                }
            else
                {
                viewWidth = width;
                viewHeight = height;

                return true;
                }
            }
        catch (Exception e)
            {
            // Any failure falls back to the measure-spec sizes.
            return measureWithSpec(widthMeasureSpec, heightMeasureSpec);
            }
        }

    /**
     * Recycles all four bitmaps, placeholders included, and drops the gesture detector and
     * context.
     */
    public void release()
        {
        if (leftBitmap != null)
            {
            leftBitmap.recycle();
            leftBitmap = null;
            }

        if (rightBitmap != null)
            {
            rightBitmap.recycle();
            rightBitmap = null;
            }

        if (nextLeftBitmap != null)
            {
            nextLeftBitmap.recycle();
            nextLeftBitmap = null;
            }

        if (nextRightBitmap != null)
            {
            nextRightBitmap.recycle();
            nextRightBitmap = null;
            }

        // The overlay frees its own bitmaps as well.
        overlay.recycleBitmaps();

        gestureDetector = null;
        context = null;
        }

    @Override
    protected void onDetachedFromWindow()
        {
        super.onDetachedFromWindow();

        // Detaching from the window frees the bitmaps at once.
        release();
        }

    /**
     * Placeholders count, because setBitmaps stores them in these same fields.
     */
    public boolean hasBitmaps()
        {
        return (leftBitmap != null || rightBitmap != null);
        }

    /*
     * Fling
     */
    private long lastFrameTime = 0;
    /**
     * -1 marks the first frame of a fling, when no time has passed yet.
     */
    private int frameDelta = -1;

    /**
     * Repeats on the handler, slowing the velocity by friction and moving the page by velocity ×
     * elapsed time, with the same clamps as a drag.
     */
    private Runnable flingRunnable = new Runnable()
        {
        // Each moving frame keeps 90% of the speed: 1000 px/s falls below the 10 px/s stop
        // threshold after 44 frames, since 0.9^44 × 1000 ≈ 9.7.
        private float friction = 0.9f;

        private float moveX, moveY, seconds;
        private float threshold = 10f; // minimum speed required to fling (slow = stop)

        @Override
        public void run()
            {
            // Infinite velocities are set to zero so the fling stops instead of sending the page
            // to a limit.
            if (flingVelocityX == Float.NEGATIVE_INFINITY || flingVelocityX == Float.POSITIVE_INFINITY)
                {
                flingVelocityX = 0f;

                Logger.verbose("x", "went to infinity");
                }

            if (flingVelocityY == Float.NEGATIVE_INFINITY || flingVelocityY == Float.POSITIVE_INFINITY)
                {
                flingVelocityY = 0f;

                Logger.verbose("y", "went to infinity");
                }

            // Runs while flinging is set and either axis is faster than the threshold.
            if (flinging && (Math.abs(flingVelocityX) > threshold || Math.abs(flingVelocityY) > threshold))
                {
                // Time since the last frame that moved the page; 0 means no frame has moved it
                // yet.
                if (lastFrameTime > 0)
                    {
                    frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
                    }
                else
                    {
                    frameDelta = -1;
                    }

                // Moves the page at most about once per 16 ms; runs in between only repost
                // themselves.
                if (frameDelta > 16 || frameDelta == -1) // 60 FPS or first run
                    {
                    // Friction is applied before the move, so even the first frame's speed is 90%
                    // of the release speed.
                    flingVelocityX *= friction;
                    flingVelocityY *= friction;

                    if (frameDelta > -1)
                        {
                        seconds = frameDelta / 1000f;

                        if (seconds > 0)
                            {
                            // At 1000 px/s decayed to 900 and 20 ms since the last frame, the page
                            // moves 0.02 × 900 = 18 px.
                            moveX = (seconds * flingVelocityX);
                            moveY = (seconds * flingVelocityY);
                            }
                        else
                            {
                            moveX = 0;
                            moveY = 0;
                            }
                        }
                    else
                        {
                        moveX = 0;
                        moveY = 0;
                        }

                    // The translation is read again each frame, because touches and zoom may also
                    // change the matrix.
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X],
                            y = matrixValues[Matrix.MTRANS_Y];

                    float scaleWidth = Math.round(contentWidth * zoomScale);
                    float scaleHeight = Math.round(contentHeight * zoomScale);

                    // The same axis rules as dragging: a page that fits in one direction moves
                    // only along the other.
                    if (scaleWidth < viewWidth)
                        {
                        // Horizontally centered, don't scroll horizontally
                        moveX = 0;

                        if ((moveY + y) > 0)
                            {
                            moveY = -y;
                            }
                        else if ((moveY + y) < -maxTranslateY)
                            {
                            moveY = -(maxTranslateY + y);
                            }
                        }
                    else if (scaleHeight < viewHeight)
                        {
                        // Vertically centered, don't scroll vertically
                        moveY = 0;

                        if ((moveX + x) > 0)
                            {
                            moveX = -x;
                            }
                        else if ((moveX + x) < -maxTranslateX)
                            {
                            moveX = -(maxTranslateX + x);
                            }

                        }
                    else
                        {
                        // Unlike a drag, reaching a horizontal limit sets wasAtEdge at once, so
                        // the next swipe may turn the page.
                        if ((moveX + x) > 0)
                            {
                            wasAtEdge = true;
                            // at horizontal edge
                            atHorizontalEdge = true;

                            moveX = -x;
                            }
                        else if ((moveX + x) < -maxTranslateX)
                            {
                            moveX = -(maxTranslateX + x);

                            wasAtEdge = true;
                            atHorizontalEdge = true;
                            }
                        else
                            {
                            wasAtEdge = false;
                            atHorizontalEdge = false;
                            }


                        if ((moveY + y) > 0)
                            {
                            // at vertical edge (top)
                            moveY = -y;
                            }
                        else if ((moveY + y) < -maxTranslateY)
                            {
                            // at vertical edge (bottom)
                            moveY = -(maxTranslateY + y);
                            }

                        }

                    // Applied after clamping, so a fling stops at the limits.
                    matrix.postTranslate(moveX, moveY);

                    // Stamped only on frames that moved the page, so the next move covers all time
                    // since then.
                    lastFrameTime = System.currentTimeMillis();

                    postInvalidate();
                    }

                // Reposted with no delay while the fling is active.
                handler.post(flingRunnable);
                }
            else
                {
                // Reset for next animation
                if (lastFrameTime > 0)
                    {
                    // One more run is posted after clearing the timestamp; that run finds it 0 and
                    // posts nothing, ending the loop.
                    lastFrameTime = 0;
                    handler.post(flingRunnable);
                    }
                }
            }
        };

    /* .................................................
     * Inner classes
     */

    /**
     * Detects double and single taps
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener
        {
        /**
         * Zooms in to maxZoom around the tap when exactly at 1x, otherwise animates back to 1x.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e)
            {
            // While the click callback reports interactive, double taps are not used for zooming.
            if (clickCallback.isInteractive())
                {
                return false;
                }

            pivotX = e.getX();
            pivotY = e.getY();

            // Exact comparison works, because fitToView and every zoom clamp set zoomScale to
            // exactly 1.
            if (zoomScale == 1f)
                {
                // zoom in to the max zoom
                handler.post(zoomInRunnable);
                }
            else
                {
                // zoom back out to 1x
                handler.post(zoomOutRunnable);
                }

            return true;
            }

        /**
         * Passes a confirmed single tap to the overlay's link handling.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e1)
            {
            Logger.verbose("MagazineView", "Single Tap Up");

            // Call overlays click/touch listener
            boolean isHandled = overlay.handleTouch(e1, viewWidth, viewHeight, clipBounds, matrix, matrixValues, null);

            // A tap that hit no link refreshes or removes the overlay's views and redraws.
            if (!isHandled)
                {
                updateOverlay(true);
                invalidate();
                }

            return true;
            }

        }

    /**
     * Updates whether or not the picker views are visible or not, based on the zoom scale
     *
     * @param allowRemove true if the views should be removed, false if not
     */
    private void updateOverlay(boolean allowRemove)
        {
        // must still update views in case changes happen out of view, such as zooming at the edges

        if (zoomScale == 1 && (nextLeftBitmap != null || nextRightBitmap != null))
            {
            // add relevant views
            matrix.getValues(matrixValues);
            // Views are placed only at 1x while a next bitmap is pending, using the matrix scale
            // and translation and the last drawn bitmap's size.
            overlay.updateViews(matrixValues[Matrix.MSCALE_X], matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y], lastBitmapWidth, lastBitmapHeight, rightPage, pageLayout);
            }
        else if (allowRemove)
            {
            // Callers from touch, tap and setPickers pass true; onDraw passes false, so drawing
            // never removes views.
            overlay.removeViews();
            }
        }
    }
