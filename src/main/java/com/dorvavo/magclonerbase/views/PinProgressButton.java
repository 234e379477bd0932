/*
 * Stores a progress value and redraws whenever it changes; onDraw paints a filled wedge over
 * whatever CompoundButton draws.
 */
package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import com.dorvavo.disastersurvival.R;

/**
 * Checkable pin whose circle fills clockwise with a 0-100 progress value.
 */
public class PinProgressButton extends CompoundButton {

    private Paint paint;
    private RectF bounds = new RectF();
    private int progress;

    public PinProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.app_brand_colour));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * The value is kept exactly as given; a value of 100 or more sweeps a full circle.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.set(0, 0, getWidth(), getHeight());
        // The sweep starts at -90 degrees, which is twelve o'clock. For example, progress 25 gives
        // 360*25/100f = 90 degrees, a quarter wedge ending at three o'clock. The float divisor
        // stops small values from rounding down to zero.
        canvas.drawArc(bounds, -90, 360 * progress / 100f, true, paint);
    }
}
