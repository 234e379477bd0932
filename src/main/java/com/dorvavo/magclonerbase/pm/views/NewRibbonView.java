/*
 * Draws a corner ribbon with an upper-cased label from a string resource along its diagonal. The
 * paths and the text size depend on the view's size, so onSizeChanged rebuilds both paths and
 * rescales the text before onDraw uses them. Paints and label text are set once in the
 * constructors. The ribbon fills the triangle above the top-left to bottom-right diagonal, and the
 * label runs along a parallel line.
 */
package com.dorvavo.magclonerbase.pm.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.dorvavo.disastersurvival.R;

public class NewRibbonView extends View {

    private Paint fillPaint;
    private Paint textPaint;
    private Path ribbonPath;
    private Path textPath;

    private int viewWidth;
    private int viewHeight;

    private String text;

    /**
     * Vertical offset for drawTextOnPath: half the scaled text's height above its baseline, which
     * moves the text down so it is centred on the path.
     */
    private float textOffset;

    public NewRibbonView(Context context) {
        super(context);
        initPaints(context);
    }

    public NewRibbonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public NewRibbonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints(context);
    }

        private void initPaints(Context context) {
        fillPaint = new Paint();
        fillPaint.setColor(context.getResources().getColor(R.color.google_pm_orange));

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        text = context.getResources().getString(R.string.new_flag).toUpperCase();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // ribbonPath and textPath exist only after onSizeChanged has run.
        canvas.drawPath(ribbonPath, fillPaint);
        canvas.drawTextOnPath(text, textPath, 0, textOffset, textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        buildRibbonPath();
        buildTextPath();

        layoutText();
    }

    private void layoutText() {

        // workout the correct text size for the view
        double maxPossibleTextWidth = Math.hypot(viewWidth, viewHeight) * 0.45;

        // setup temp variables
        Rect textBounds = new Rect();

        // setup initial text size
        textPaint.setTextSize(100);

        // get text dimensions
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        // workout new font size to workout the correct text size
        double textCorrectFactor = maxPossibleTextWidth / textBounds.right;
        // Text width scales roughly linearly with text size, so measuring at 100 and multiplying
        // gives the fit. For example, a 90x90 view has a target of about 57 px; if the label
        // measures 200 px at size 100, the size becomes about 28.6.
        textPaint.setTextSize((float) (textCorrectFactor * 100));

        // need to re-update the text dimension variable after the paint has changed
        textPaint.getTextBounds(text, 0, text.length(), textBounds);

        // textBounds.top is negative because it lies above the baseline; it is halved by integer
        // division before abs is applied.
        textOffset = Math.abs(textBounds.top / 2);

    }

    private void buildRibbonPath() {
        // build ribbon path
        ribbonPath = new Path();
        ribbonPath.moveTo(0, 0);
        ribbonPath.lineTo(viewWidth, 0);
        ribbonPath.lineTo(viewWidth, viewHeight);
        // Returning to the origin closes the triangle top-left, top-right, bottom-right.
        ribbonPath.lineTo(0, 0);
    }

    private void buildTextPath() {
        // create path for text
        textPath = new Path();
        textPath.moveTo(viewWidth / 3, 0);
        // Integer arithmetic: for a height of 100, viewHeight / 3 * 2 gives 66, not 66.67.
        textPath.lineTo(viewWidth, viewHeight / 3 * 2);
    }
}
