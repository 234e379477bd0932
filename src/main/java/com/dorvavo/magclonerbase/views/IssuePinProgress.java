package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.custombuild.CustomIssue;
import com.dorvavo.magclonerreader.util.IssueFiles;

/**
 * Round pin on an issue card: an outlined circle filled clockwise by the issue's download
 * percentage.
 */
public class IssuePinProgress extends View {

    private Paint paint;
    private RectF bounds = new RectF();
    private int progress;

    public IssuePinProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.app_brand_colour));
    }

    public void setIssue(Issue issue) {
        updateProgress(issue, null);
    }

    public void setIssue(Issue issue, CustomIssue customIssue) {
        updateProgress(issue, customIssue);
    }

    /**
     * A custom issue counts with its own pages, so the larger of the two percentages is shown.
     */
    public void updateProgress(Issue issue, CustomIssue customIssue) {
        progress = 0;
        if (issue != null) {
            progress = IssueFiles.getDownloadPercent(getContext(), issue);
        }
        if (customIssue != null) {
            progress = Math.max(progress, IssueFiles.getCustomDownloadPercent(getContext(), customIssue));
        }
        invalidate();
    }

    /**
     * A colour of 0 means none is set and keeps the current one.
     */
    public void setColour(int colour) {
        if (colour != 0) {
            paint.setColor(colour);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = getWidth() / 12f;
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setStrokeWidth(stroke);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(bounds, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(bounds, -90, 360 * progress / 100f, true, paint);
    }
}
