/*
 * Pans a single child view inside a frame by keeping a Matrix whose translation and scale are
 * copied onto the child's translation, pivot and scale properties. On the first measure with a
 * nonzero size, the child is scaled and anchored according to bit flags in picker.Settings, and
 * its scaled size becomes the content bounds. Touch events in both onInterceptTouchEvent and
 * onTouchEvent move the matrix by finger deltas, clamp it to those bounds and pull edge glows by
 * the clamped amount. Release either starts a fling that a Handler reposts frame by frame, or
 * passes a tap to the child; picker is read without a null check, so it must be set before
 * measuring or touching.
 */
package com.dorvavo.magclonerreader.reader.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.util.Logger;
import com.dorvavo.magclonerreader.reader.picker.PickerTouchController;

public abstract class ZoomLayout extends FrameLayout {
    /**
     * touchState holds MODE_NONE (0) when no drag is in progress and the literal 1 while a finger
     * drags; MODE_DEFAULT shares the value 0.
     */
    public static final int  MODE_NONE                = 0;
    static final        int  MODE_DEFAULT             = 0;
    static final        int  MODE_FIT_WIDTH           = 1;
    static final        int  MODE_FIT_HEIGHT          = 2;
    static final        int  MODE_FILL                = 3;
    protected static final String TAG = "ZoomLayout";
    /**
     * Milliseconds between down and release within which a release with no movement counts as a
     * tap.
     */
    private static final   int    CLICK_TIME_LIMIT = 180;
    private                float  downX;
    private                float  downY;

    protected Picker picker;

    /**
     * Passed to the touch controller on down and on moves that are not dominant along the fitted
     * axis; fitContent clears it when the fitted content is within 10 px of the view on both axes.
     */
    protected boolean allowParentIntercept = true;

    /**
     * Created on the constructing thread, so flingRunnable runs on that thread's message queue.
     */
    private Handler handler = new Handler();

    /**
     * Set by fixTranslation during user drags to record whether the last move overshot
     * horizontally or vertically.
     */
    private boolean pullingHorizontally;
    private boolean pullingVertically;



    int              touchState  = MODE_NONE;
    private boolean  isFlinging;
    private EdgeEffectCompat edgeLeft;
    private EdgeEffectCompat edgeRight;
    private EdgeEffectCompat edgeTop;
    private EdgeEffectCompat edgeBottom;

    /**
     * Scratch buffer reused by every Matrix.getValues call instead of allocating per event.
     */
    float[]  matrixValues;
    int viewWidth;
    int viewHeight;
    /**
     * Content size in view pixels after the fit scale, computed once by fitContent; clamping
     * multiplies it by currentScale.
     */
    protected float    contentWidth;
    protected float    contentHeight;

    PointF   lastTouch  = new PointF();
    PointF   downPoint  = new PointF();
    float    minScale  = 1F;
    float    maxScale  = 3F;
    float    currentScale = 1;
    /**
     * View size that last passed the size check in onMeasure.
     */
    int lastWidth;
    int lastHeight;
    private long           downTime;
    private boolean        initialized;
    /**
     * lastFrameTime 0 means no fling frame has been timed yet; frameDelta is then -1, otherwise
     * the milliseconds since the previous frame.
     */
    protected long    lastFrameTime;
    protected int     frameDelta;

    /**
     * Single source of truth for the child's transform; onHide copies it to the child after every
     * change.
     */
    private Matrix         matrix;
    /**
     * Created lazily by setListView or setViewPager; while null, every intercept toggle is
     * skipped.
     */
    private PickerTouchController                     touchInterceptor;
    private boolean        isAnimating;
    private long           dragStartTime;
    private float          velocityX;
    private float          velocityY;
    private int            touchSlop;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Being clickable makes this view consume the down event, so the rest of the gesture
        // reaches onTouchEvent when the child ignores it.
        super.setClickable(true);
        // ViewGroups skip onDraw by default; the edge glows are painted in draw and need this view
        // to be drawn.
        setWillNotDraw(false);
        matrix = new Matrix();
        matrixValues = new float[9];
        edgeLeft = new EdgeEffectCompat(context);
        edgeRight = new EdgeEffectCompat(context);
        edgeTop = new EdgeEffectCompat(context);
        edgeBottom = new EdgeEffectCompat(context);
        ViewConfiguration vc = ViewConfiguration
                .get(getContext());
        touchSlop = vc.getScaledTouchSlop();
    }
    /**
     * Reads the current translation, asks computeEdgeCorrection how far each axis lies outside its
     * allowed range, and shifts the matrix back by that much. For user drags the overshoot, as a
     * fraction of the view size, pulls the glow on that side: view 500 wide, content 1000, transX
     * 20 gives a correction of -20 and edgeLeft.onPull(0.04). Flings pass false, so they are
     * clamped without glow. Returns whether any glow asked for a redraw.
     */
    private boolean fixTranslation(boolean isUser) {
        boolean needsInvalidate = false;
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float fixTransX = computeEdgeCorrection(transX, viewWidth, contentWidth * currentScale);
        float fixTransY = computeEdgeCorrection(transY, viewHeight, contentHeight * currentScale);
        if (fixTransX != 0 || fixTransY != 0)
            matrix.postTranslate(fixTransX, fixTransY);

        if (isUser) {
            if (fixTransX < 0) {
                Logger.verbose("fixTrans", "Pulling mEdgeLeft: " + Math.abs(fixTransX));
                needsInvalidate |= edgeLeft.onPull(Math.abs(fixTransX) / viewWidth);
                pullingHorizontally = true;
            } else if (fixTransX > 0) {
                Logger.verbose("fixTrans","Pulling mEdgeRight: "+ Math.abs(fixTransX));
                needsInvalidate |= edgeRight.onPull(Math.abs(fixTransX) / viewWidth);
                pullingHorizontally = true;
            } else {
                pullingHorizontally = false;
            }

            if (fixTransY < 0) {
                Logger.verbose("fixTrans","Pulling mEdgeTop: "+Math.abs(fixTransX));
                needsInvalidate |= edgeTop.onPull(Math.abs(fixTransY) / viewHeight);
                pullingVertically = true;
            } else if (fixTransY > 0) {
                Logger.verbose("fixTrans","Pulling mEdgeBottom: "+Math.abs(fixTransX));
                needsInvalidate |= edgeBottom.onPull(Math.abs(fixTransY) / viewHeight);
                pullingVertically = true;
            } else {
                pullingVertically = false;
            }
        }

        return needsInvalidate;
    }
    /**
     * Returns the offset that moves trans into [minTrans, maxTrans], or 0 if it is already inside.
     * When content fits, it may sit anywhere within the view; when larger, its edges must cover
     * the view. Example: view 500, content 800, trans -350 gives minTrans -300 and a return of 50.
     */
    float computeEdgeCorrection(float trans, float viewSize, float contentSize) {
        float minTrans;
        float maxTrans;

        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }

        if (trans < minTrans)
            return -trans + minTrans;
        if (trans > maxTrans)
            return -trans + maxTrans;
        return 0;
    }
    /**
     * Disables movement along an axis whose scaled content fits the view; equal sizes count as
     * fitting.
     */
    float getScrollDelta(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Uses the spec sizes, not the resolved measured size, for all later clamping and fitting.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // fitContent returns at once after its first successful run, so later size changes only
        // update viewWidth and viewHeight.
        if ((lastHeight != viewWidth || lastHeight != viewHeight) && (viewWidth != 0) && (viewHeight != 0)) {
            lastHeight = viewHeight;
            lastWidth = viewWidth;
            fitContent();
        }
    }
    public void fitContent() {
        // Skips when already fitted, when there is no child, or when the child has not yet been
        // laid out to at least 1x1 px.
        if (initialized || onShow() == null || (onShow().getWidth() < 1 || onShow().getHeight() < 1)) {
            return;
        }
        int bmWidth = onShow().getWidth();
        int bmHeight = onShow().getHeight();
        float scale;
        final float redundantXSpace, redundantYSpace;

        // Scale is applied before position, and both are post-concatenated. The centering offset
        // is therefore in screen pixels and is not scaled again.
        requestLayout();
        // Pushes the current matrix onto the child before the fit is added to it.
        onHide();
        if (viewWidth != 0 && viewHeight != 0) {
            Logger.debug("panViewSize","width: " + viewWidth + " height : " + viewHeight);
            Logger.debug("bmSize","bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

            // Centering uses the fit scale, so the offsets are computed for the scaled bitmap
            // size.
            scale = applyFitScale(bmWidth, bmHeight);
            centerContent(bmWidth, bmHeight, scale);

            // Leftover view pixels after scaling; negative when content overflows. Example: view
            // 1080x1920, bitmap 540x1000 with horizontal fit gives scale 2, redundantX 0 and
            // redundantY -80.
            redundantYSpace = (float) viewHeight - (scale * bmHeight);
            redundantXSpace = (float) viewWidth - (scale * bmWidth);

            // Only when both axes are within 10 px of an exact fit is the parent kept from
            // intercepting.
            if (redundantXSpace > -10 && redundantXSpace < 10 && redundantYSpace > -10 && redundantYSpace < 10)
                allowParentIntercept = false;

            // Equals the scaled bitmap size, e.g. 1080x2000 in the example above.
            contentWidth = viewWidth - redundantXSpace;
            contentHeight = viewHeight - redundantYSpace;

            onHide();
            // Set only inside the nonzero-size branch, so a call made before the view has a size
            // is retried on a later measure.
            initialized = true;
        }
    }

    /**
     * Horizontal fit wins when both flags are set; with neither the scale stays 1. Example:
     * viewHeight 1920 and bmHeight 960 with vertical fit give 2. The scale is post-concatenated
     * onto the matrix, so the translation added next is not scaled again.
     */
    public float applyFitScale(int bmWidth, int bmHeight) {
        float scale = 1;
        if ((picker.Settings & Picker.SETTING_SIZE_TO_HORIZONTAL) != 0) {
            scale = (float) viewWidth / bmWidth;
        } else if ((picker.Settings & Picker.SETTING_SIZE_TO_VERTICAL) != 0) {
            scale = (float) viewHeight / bmHeight;
        }
        matrix.postScale(scale, scale);

        return scale;
    }
    /**
     * Picks one horizontal and one vertical offset from the anchor flags, checked in left, center,
     * right and top, middle, bottom order; with no flag the offset is 0. Example: bmWidth 500,
     * scale 2, viewWidth 800 gives center dx -100 and right dx -200. viewWidth / 2 is integer
     * division, so an odd width rounds down.
     */
    private void centerContent(int bmWidth, int bmHeight, float scale) {
        float dx = 0;
        float dy = 0;

        if ((picker.Settings & Picker.SETTING_ANCHOR_LEFT) != 0) {
            dx = 0;
        } else if ((picker.Settings & Picker.SETTING_ANCHOR_CENTER) != 0) {
            dx = -(((float) bmWidth * scale) / 2) + viewWidth / 2;
        } else if ((picker.Settings & Picker.SETTING_ANCHOR_RIGHT) != 0) {
            dx = -bmWidth * scale + viewWidth;
        }

        if ((picker.Settings & Picker.SETTING_ANCHOR_TOP) != 0) {
            dy = 0;
        } else if ((picker.Settings & Picker.SETTING_ANCHOR_MIDDLE) != 0) {
            dy = -(((float) bmHeight * scale) / 2) + viewHeight / 2;
        } else if ((picker.Settings & Picker.SETTING_ANCHOR_BOTTOM) != 0) {
            dy = -bmHeight * scale + viewHeight;
        }

        Logger.debug(TAG, "dx = " + dx);
        Logger.debug(TAG, "dy = " + dy);

        matrix.postTranslate(dx, dy);
    }
    /**
     * Both setters share one controller, so a list view and a pager can be attached together.
     */
    public void setListView(ListView interceptListView){
        if(touchInterceptor == null){
            touchInterceptor = new PickerTouchController();
        }
        touchInterceptor.attachListView(interceptListView);
    }
    public void setViewPager(ViewPager interceptPager){
        if(touchInterceptor == null){
            touchInterceptor = new PickerTouchController();
        }
        touchInterceptor.attachViewPager(interceptPager);
    }
    /**
     * Returns false while isTouchLocked is true, leaving the event unconsumed. The same steps run
     * in onInterceptTouchEvent, so dragging works whether or not the child consumes the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent m) {


        boolean handled = false;
        if (!isTouchLocked()) {
            // Handle touch events here...


            PointF curr = new PointF(m.getX(), m.getY());

            switch (m.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(curr);
                    downPoint.set(lastTouch);
                    // 1: a finger is down and dragging
                    touchState = 1;
                    downTime = System.currentTimeMillis();
                    dragStartTime = System.currentTimeMillis();
                    setParentIntercept(allowParentIntercept);
                    // A new touch cancels any running fling so the finger takes over at the
                    // current position.
                    stopFling();
                    break;

                // Lifting any finger, including a second one, ends the drag.
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    handleRelease(true);
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchState == 1) {
                        // Deltas are taken from the previous move, not from the down point, so
                        // each move pans by its own increment.
                        float deltaX = curr.x - lastTouch.x;
                        float deltaY = curr.y - lastTouch.y;
                        float fixTransX = getScrollDelta(deltaX, viewWidth, contentWidth * currentScale);
                        float fixTransY = getScrollDelta(deltaY, viewHeight, contentHeight * currentScale);
                        matrix.postTranslate(fixTransX, fixTransY);
                        fixTranslation(true);
                        lastTouch.set(curr.x, curr.y);

                        // A move counts as dominant along the fitted axis when it is more than
                        // twice the other axis; e.g. dx 10, dy 4 gives 10 > 8, so the parent is
                        // kept from intercepting.
                        if ((picker.Settings & Picker.SETTING_SIZE_TO_HORIZONTAL) != 0) {
                            if (Math.abs(deltaX) > Math.abs(deltaY * 2)) {
                                setParentIntercept(false);
                            } else {
                                setParentIntercept(allowParentIntercept);
                            }
                        } else if ((picker.Settings & Picker.SETTING_SIZE_TO_VERTICAL) != 0) {
                            if (Math.abs(deltaY) > Math.abs(deltaX * 2)) {
                                setParentIntercept(false);
                            } else {
                                setParentIntercept(allowParentIntercept);
                            }
                        } else {
                            setParentIntercept(allowParentIntercept);
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    handleRelease(false);
                    break;
            }
            onHide();
            handled = true;
        }
        return handled;
    }



    /**
     * Forwards to the controller only when one has been attached.
     */
    private void setParentIntercept(boolean value) {
        if (touchInterceptor != null) {
            touchInterceptor.setInterceptEnabled(value);
        }
    }
    /**
     * Glows are painted after the content so they overlay it; each is rotated so its top edge lies
     * along its own side, and the height excludes vertical padding.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        boolean needsInvalidate = false;
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int width = getWidth();

        if (!edgeTop.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.rotate(0);
            edgeTop.setSize(width, height);
            needsInvalidate |= edgeTop.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!edgeRight.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.rotate(90);
            canvas.translate(-getPaddingTop(), -width);
            edgeRight.setSize(height, width);
            needsInvalidate |= edgeRight.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!edgeBottom.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.rotate(180);
            canvas.translate(-width, -height);
            edgeBottom.setSize(width, height);
            needsInvalidate |= edgeBottom.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }
        if (!edgeLeft.isFinished()) {
            final int restoreCount = canvas.save();
            canvas.rotate(270);
            canvas.translate(-height + getPaddingTop(), 0);
            edgeLeft.setSize(height, width);
            needsInvalidate |= edgeLeft.draw(canvas);
            canvas.restoreToCount(restoreCount);
        }

        // Requests another animation frame while any glow is still animating.
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
    protected abstract boolean isTouchLocked();
    /**
     * Ends the drag, stops parent interception and releases all four glows before deciding between
     * fling and tap.
     */
    private void handleRelease(boolean isHuman) {

        touchState = MODE_NONE;
        if (touchInterceptor != null) {
            touchInterceptor.setInterceptEnabled(false);
        }

        boolean needsInvalidate = false;
        needsInvalidate |= edgeBottom.onRelease();
        needsInvalidate |= edgeLeft.onRelease();
        needsInvalidate |= edgeRight.onRelease();
        needsInvalidate |= edgeTop.onRelease();
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }



        long dragTime = System.currentTimeMillis() - dragStartTime;
        // Only drags of 400 ms or less start a fling. Velocity is total displacement from down to
        // last move divided by drag time, in px per ms: 300 px in 150 ms gives 2. A zero time is
        // replaced by 200 to avoid dividing by zero.
        if(dragTime <= 400){
            if(dragTime == 0){
                dragTime = 200;
            }

            float flingXLength = (lastTouch.x - downPoint.x);
            float flingYLength = (lastTouch.y - downPoint.y);

            velocityX = (flingXLength) / dragTime;
            velocityY = (flingYLength) / dragTime;

            Logger.verbose(TAG,"Starting Fling");

            // The fling is posted even for a tap; with zero velocity it stops on its first timed
            // frame.
            isFlinging = true;
            handler.post(flingRunnable);

            // Movement is truncated to whole pixels, so sub-pixel jitter still counts as a tap.
            int clickLength = Math.max(Math.abs((int) flingXLength), Math.abs((int ) flingYLength));

            // A tap also needs a real release rather than a cancel and under 180 ms since down.
            // Unless the picker is a gallery with the flip bit set, the child, if it is a
            // PickerGalleryItemView, gets onPageRequest(0); any exception from it is swallowed.
            if (clickLength == 0 && isHuman) {
                long end = System.currentTimeMillis();
                if (end - downTime < CLICK_TIME_LIMIT) {
                    if (picker.LinkTypeId != Picker.TYPE_GALLERY || (picker.IssueHyperlinkShapeId & Picker.GALLERY_FLIP) == 0) {
                        try {
                            View v = getChildAt(0);
                            if (v != null && v instanceof PickerGalleryItemView) {
                                ((PickerGalleryItemView)v).onPageRequest(0);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                }
            }
        }


    }

    /**
     * Each run times the gap since the previous frame and sleeps the handler thread to pad gaps
     * under 16 ms. It decays velocity by 0.95 and moves by velocity times frameDelta, clamped
     * without glow. At steady 16 ms frames, starting at 2 px/ms, steps stay at or above 1 px for
     * about 68 frames. The first run is untimed, has a zero step and reposts.
     */
    private Runnable    flingRunnable    = new Runnable() {
        private float elapsedSeconds;
        private float friction = 0.95F;
        private float stepX;
        private float stepY;

        @Override
        public void run() {
            if (isFlinging) {
                if (lastFrameTime > 0) {
                    frameDelta = (int) (System.currentTimeMillis() - lastFrameTime);
                } else {
                    frameDelta = -1;
                }

                // Sleeping blocks the thread the handler runs on, usually the UI thread, for up to
                // 16 ms.
                if (frameDelta < 16 && frameDelta > -1) {
                    try {
                        Thread.sleep(16 - frameDelta);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                lastFrameTime = System.currentTimeMillis();

                velocityX *= friction;
                velocityY *= friction;

                if (frameDelta > -1) {
                    // elapsedSeconds serves only as a check that time has passed; the step itself
                    // uses milliseconds, matching the px per ms velocity.
                    elapsedSeconds = (float) frameDelta / (float) 1000;
                    if (elapsedSeconds > 0) {
                        stepX = velocityX * frameDelta;
                        stepY = velocityY * frameDelta;
                    } else {
                        stepX = 0;
                        stepY = 0;
                    }
                } else {
                    stepX = 0;
                    stepY = 0;
                }

                float fixTransX = getScrollDelta(stepX, viewWidth, contentWidth * currentScale);
                float fixTransY = getScrollDelta(stepY, viewHeight, contentHeight * currentScale);
                matrix.postTranslate(fixTransX, fixTransY);
                fixTranslation(false);
                onHide();

                // Stops once a step is under 1 px on both axes. Zero steps keep the runnable
                // reposting only on frames where no time has passed.
                if ((fixTransX != 0 || fixTransY != 0 || frameDelta > 0) && (Math.abs(fixTransX) < 1 && Math.abs(fixTransY) < 1)) {
                    stopFling();
                } else {
                    handler.post(flingRunnable);
                }
            } else {
                // After stopFling a run that is already executing resets the frame timer and
                // reposts once; that next run sees lastFrameTime 0 and ends.
                if (lastFrameTime > 0) {
                    lastFrameTime = 0;
                    handler.post(flingRunnable);
                }
            }
        }
    };





    /**
     * Clears the flag, drops pending posts and resets the timer, so the next fling's first frame
     * is untimed.
     */
    private void stopFling(){
        isFlinging = false;
        handler.removeCallbacks(flingRunnable);
        lastFrameTime = 0;
    }
    /**
     * Returns the first child, or null when there is none.
     */
    private View onShow() {
        return getChildAt(0);
    }

    /**
     * Copies matrix translation and scale onto the child with pivot 0,0, so scaling is about its
     * top-left corner like the matrix. The child is used without a null check, so a child must
     * exist whenever the matrix changes.
     */
    private void onHide() {
        matrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];

        onShow().setTranslationX(transX);
        onShow().setTranslationY(transY);
        onShow().setPivotX(0);
        onShow().setPivotY(0);
        onShow().setScaleX(scaleX);
        onShow().setScaleY(scaleY);
        postInvalidate();
    }
    /**
     * Mirrors onTouchEvent's handling but does not consult isTouchLocked, and always returns
     * false, so the child is never robbed of the gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent m) {
        PointF curr = new PointF(m.getX(), m.getY());

        switch (m.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.set(curr);
                downPoint.set(lastTouch);
                // 1: a finger is down and dragging
                touchState = 1;
                downTime = System.currentTimeMillis();
                dragStartTime = System.currentTimeMillis();
                setParentIntercept(allowParentIntercept);
                stopFling();
                break;

            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                handleRelease(true);
                break;

            case MotionEvent.ACTION_MOVE:
                if (touchState == 1) {
                    float deltaX = curr.x - lastTouch.x;
                    float deltaY = curr.y - lastTouch.y;
                    float fixTransX = getScrollDelta(deltaX, viewWidth, contentWidth * currentScale);
                    float fixTransY = getScrollDelta(deltaY, viewHeight, contentHeight * currentScale);
                    matrix.postTranslate(fixTransX, fixTransY);
                    fixTranslation(true);
                    lastTouch.set(curr.x, curr.y);
                    if ((picker.Settings & Picker.SETTING_SIZE_TO_HORIZONTAL) != 0) {
                        if (Math.abs(deltaX) > Math.abs(deltaY * 2)) {
                            setParentIntercept(false);
                        } else{
                            setParentIntercept(allowParentIntercept);
                        }
                    } else if ((picker.Settings & Picker.SETTING_SIZE_TO_VERTICAL) != 0) {
                        if (Math.abs(deltaY) > Math.abs(deltaX * 2)) {
                            setParentIntercept(false);
                        }else{
                            setParentIntercept(allowParentIntercept);
                        }
                    }else{
                        setParentIntercept(allowParentIntercept);
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                handleRelease(false);
                break;
        }
        onHide();
        return false;
    }





    /**
     * Takes the larger signed difference before the absolute value: downX - x = 30 and downY - y =
     * -40 give 30.
     */
    private int getMoveDistance(MotionEvent ev) {
        float xDiff = downX - ev.getX();
        float yDiff = downY - ev.getY();
        float max = Math.max(xDiff, yDiff);
        int moveDistance = (int) Math.abs(max);
        return moveDistance;
    }

}
