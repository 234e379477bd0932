/*
 * Draws a solid triangle covering the upper-right half of the view, cut along the diagonal from
 * the top-left to the bottom-right corner, in the brand colour until setColour swaps it.
 */
package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.dorvavo.disastersurvival.R;

/**
 * Filled triangle in the view's top-right corner, used as a highlight badge.
 */
public class ViewCornerTriangle extends View {

    private Paint paint;
    private Path path = new Path();

    public ViewCornerTriangle(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.app_brand_colour));
    }

    public void setColour(int colour) {
        paint.setColor(colour);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The path is rebuilt from the current size on every draw so a resized view stays correct,
        // and without reset the old points would stay in the path.
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(getWidth(), 0);
        path.lineTo(getWidth(), getHeight());
        path.close();
        canvas.drawPath(path, paint);
    }
}
