package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Grid row that wraps one inflated card.
 */
public class CardContainerLayout extends FrameLayout {

    public CardContainerLayout(Context context) {
        super(context);
    }
}
