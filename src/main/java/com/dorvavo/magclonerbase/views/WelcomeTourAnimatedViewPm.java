package com.dorvavo.magclonerbase.views;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.dorvavo.disastersurvival.R;

import java.util.ArrayList;

/**
 * Background of the multi-title welcome tour: each page has its own colour, and while the pager
 * is dragged the colour blends from one page's to the next.
 */
public class WelcomeTourAnimatedViewPm extends FrameLayout {

    private final ArgbEvaluator evaluator = new ArgbEvaluator();
    private int[] pageColours = new int[0];

    public WelcomeTourAnimatedViewPm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Page ids index the colour list, which repeats when there are more pages than colours.
     */
    public void setPages(ArrayList<Integer> pages) {
        TypedArray colours = getResources().obtainTypedArray(R.array.pm_welcome_tour_colours);
        pageColours = new int[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            pageColours[i] = colours.getColor(pages.get(i) % colours.length(), 0);
        }
        colours.recycle();
    }

    public void selectPage(int position) {
        if (position < pageColours.length) {
            setBackgroundColor(pageColours[position]);
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position + 1 < pageColours.length) {
            setBackgroundColor((Integer) evaluator.evaluate(positionOffset, pageColours[position], pageColours[position + 1]));
        }
    }
}
