/*
 * Shows a page bitmap fitted inside the view and lets the user drag out a rectangle to share.
 * Touches build the selection in view coordinates. dispatchDraw shades everything outside it over
 * the image. getCropRect maps it back into bitmap pixels through the inverse of the ImageView's
 * matrix. setImageBitmap must be called before getCropRect, because the whole-page rectangle comes
 * from the stored bitmap.
 */
package com.dorvavo.magclonerreader.reader.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows a page fitted to the view and lets the user drag out the area to share. With no area drawn
 * the whole page is shared.
 */
public class ReaderShareSnippet extends FrameLayout {

    private ImageView imageView;
    private Bitmap bitmap;
    /**
     * Selection in view coordinates; an empty rectangle means no area is chosen.
     */
    private RectF selection = new RectF();
    private float startX, startY;
    private Paint shadePaint, borderPaint;

    public ReaderShareSnippet(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        shadePaint = new Paint();
        shadePaint.setARGB(140, 0, 0, 0);
        borderPaint = new Paint();
        borderPaint.setARGB(255, 255, 255, 255);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        // A new page clears any old selection, since its coordinates belong to the previous
        // image's layout.
        reset();
    }

    public void reset() {
        selection.setEmpty();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                startY = event.getY();
                // The press gives a zero-size rectangle, which counts as empty, so nothing is
                // shaded until the finger moves.
                selection.set(startX, startY, startX, startY);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Min and max keep left ≤ right and top ≤ bottom whichever way the user drags. For
                // example, a drag from (200,300) to (100,50) gives (100,50,200,300).
                selection.set(Math.min(startX, event.getX()), Math.min(startY, event.getY()),
                        Math.max(startX, event.getX()), Math.max(startY, event.getY()));
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!selection.isEmpty()) {
            // Four bands (above, below, left and right) shade the outside without covering the
            // selection, then the white border is drawn on top.
            canvas.drawRect(0, 0, getWidth(), selection.top, shadePaint);
            canvas.drawRect(0, selection.bottom, getWidth(), getHeight(), shadePaint);
            canvas.drawRect(0, selection.top, selection.left, selection.bottom, shadePaint);
            canvas.drawRect(selection.right, selection.top, getWidth(), selection.bottom, shadePaint);
            canvas.drawRect(selection, borderPaint);
        }
    }

    /**
     * The dragged area in page bitmap pixels, clipped to the page.
     */
    public Rect getCropRect() {
        Rect whole = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (selection.isEmpty()) {
            return whole;
        }
        Matrix inverse = new Matrix();
        // Inverting the FIT_CENTER matrix maps view points to bitmap pixels. For example, a
        // 2000x1000 bitmap in a 1000x1000 view is scaled by 0.5 and shifted down 250, so a
        // selection of (100,250,300,450) maps to (200,0,600,400).
        imageView.getImageMatrix().invert(inverse);
        RectF mapped = new RectF(selection);
        inverse.mapRect(mapped);
        Rect crop = new Rect();
        mapped.round(crop);
        // intersect clips the crop to the page. When the selection lies wholly in the letterbox
        // bars there is no overlap, and the whole page is shared instead.
        return crop.intersect(whole) ? crop : whole;
    }
}
