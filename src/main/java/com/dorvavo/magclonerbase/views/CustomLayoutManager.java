/*
 * LinearLayoutManager under its own name; the constructor passes the context straight through.
 */
package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

public class CustomLayoutManager extends LinearLayoutManager {

    public CustomLayoutManager(Context context) {
        super(context);
    }
}
