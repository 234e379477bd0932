/*
 * LinearLayoutManager subclass that adds nothing; its constructor keeps the default vertical
 * layout.
 */
package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class PreviewLayoutManager extends LinearLayoutManager {

    public PreviewLayoutManager(Context context) {
        super(context);
    }
}
