/*
 * LinearLayoutManager whose constructor passes the caller's orientation and reverse-layout flag
 * straight through, adding no behaviour of its own.
 */
package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class HorizontalLayoutManager extends LinearLayoutManager {

    public HorizontalLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
