/*
 * Touch target for one picker that draws either the picker's downloaded image or an outline or
 * fill in the picker's colour, and reports taps to a PickerCallback. setup must run before the
 * view draws or is touched, since it builds the paints from the picker's red, green and blue
 * values and installs the touch listener. Each touch event sets or clears pressed and redraws. A
 * release within 2 pixels of the press on both axes counts as a click.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.reader.callbacks.PickerCallback;

public class PickerHotspotView extends View implements View.OnTouchListener {

    private static final int SHAPE_OVAL = 2;
    private static final int SHAPE_RECT = 4;
    private static final int FILL_ALPHA = 70;
    private static final int STROKE_ALPHA = 200;
    private static final float STROKE_WIDTH = 2;

    private View anchorView;
    private Paint fillPaint;
    private Paint pressedFillPaint;
    private Paint strokePaint;
    private Paint pressedStrokePaint;
    private Bitmap image;
    private PickerCallback callback;
    /**
     * Drawing rectangle taken from the first canvas size and then reused for both the image and
     * the oval.
     */
    private RectF bounds;

    /**
     * Whether the image download has already been started
     */
    private boolean imageLoading;

    /**
     * This is the picker which will produce an overlay
     */
    private Picker picker;

    /**
     * If the user's finger is touching down on it
     */
    public boolean pressed = false;

    /**
     * Record the coordinates of a touch down
     * so we can check for a drag
     */
    private float downX;
    private float downY;

    public PickerHotspotView(Context context) {
        super(context);
    }

    public void setup(Picker picker, PickerCallback callback) {
        this.picker = picker;
        this.callback = callback;

        fillPaint = new Paint();
        fillPaint.setARGB(FILL_ALPHA, picker.Red, picker.Green, picker.Blue);

        // The pressed fill darkens each channel to 70%, e.g. red 200 becomes 140, and keeps the
        // normal fill alpha.
        pressedFillPaint = new Paint();
        pressedFillPaint.setARGB(
                FILL_ALPHA,
                Math.min((int)(picker.Red*0.7), 255),
                Math.min((int)(picker.Green*0.7), 255),
                Math.min((int)(picker.Blue*0.7), 255)
        );

        strokePaint = new Paint();
        strokePaint.setARGB(STROKE_ALPHA, picker.Red, picker.Green, picker.Blue);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(STROKE_WIDTH);

        pressedStrokePaint = new Paint();
        pressedStrokePaint.setARGB(STROKE_ALPHA, picker.Red, picker.Green, picker.Blue);
        pressedStrokePaint.setStyle(Paint.Style.STROKE);
        // Pressed outlines are 4 px wide instead of 2.
        pressedStrokePaint.setStrokeWidth(4);

        setOnTouchListener(this);
    }

    public Picker getPicker() {
        return picker;
    }

    @Override
    protected void onDraw(final Canvas canvas) {

        // An unset picker and audio pickers draw nothing.
        if(picker == null || picker.LinkTypeId == Picker.TYPE_AUDIO) {
            return;
        }

        if(picker.IsHotSpotActivator()) {

            // Activators without a usable image address, including the value "local", draw
            // nothing.
            if(picker.Hyperlink == null || picker.Hyperlink.equals("") || picker.Hyperlink.equals("local")) {
                return;
            }

            // The first draw without an image starts the download; setImage invalidates once the
            // bitmap arrives, and the image is then drawn scaled into bounds.
            if(image == null) {
                loadImage();
            } else {

                if(bounds == null) {
                    bounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
                }

                canvas.drawBitmap(image, null, bounds, null);

            }

        } else if(!picker.isTransparentBackground()) {

            // Shapes are drawn as a filled rectangle, a stroked oval, a stroked rectangle, or an
            // underline as a zero-height rectangle along the bottom edge; other ids draw nothing.
            switch(picker.IssueHyperlinkShapeId) {

                case Picker.SHAPE_RECTANGLE: canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), pressed ? pressedFillPaint : fillPaint); break;
                case SHAPE_OVAL: if(bounds == null) bounds = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());  canvas.drawOval(bounds, pressed ? pressedStrokePaint : strokePaint);  break;
                case SHAPE_RECT: canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), pressed ? pressedStrokePaint : strokePaint);   break;
                case Picker.SHAPE_UNDERLINE: canvas.drawRect(0, canvas.getHeight(), canvas.getWidth(), canvas.getHeight(), pressed ? pressedStrokePaint : strokePaint);   break;

            }

        }

    }

    private void loadImage() {

        // imageLoading is never cleared, so an empty result from onEmpty does not start another
        // download.
        if(imageLoading) {
            return;
        }

        imageLoading = true;
        ImageLoader loader = ImageLoader.getInstance(getContext());
        loader.loadImageWithCallback(picker.Hyperlink, new ImageLoader.ImageDownloadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                setImage(bitmap);
            }

            @Override
            public void onEmpty() {

            }
        });

    }

    private void setImage(Bitmap bitmap) {
        image = bitmap;
        invalidate();
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {

        // Every event is consumed and triggers a redraw so the pressed paints show during the
        // touch; moves leave pressed unchanged.
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pressed = true;
                break;

            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;

            case MotionEvent.ACTION_UP:
                handleRelease(ev);
                break;

            case MotionEvent.ACTION_POINTER_UP:
                handleRelease(ev);
                break;

        }

        invalidate();
        return true;

    }

    private void handleRelease(MotionEvent ev) {
        // The larger axis change decides: down at (10,10) and up at (12,11) gives 2 and clicks,
        // while up at (13,10) gives 3 and doesn't.
        float movedX = Math.abs(ev.getX() - downX);
        float movedY = Math.abs(ev.getY() - downY);
        float maxDistanceMoved = Math.max(movedX, movedY);

        boolean wasPressed = pressed;
        pressed = false;

        // Only counts as a click when the finger barely moved
        if(wasPressed && maxDistanceMoved <= 2 && callback != null) {
            // Passes 0,0 rather than the touch coordinates.
            callback.onPickerClicked(picker, 0, 0, this);
        }
    }

}
