/*
 * Extends WebView so that every scroll change is also forwarded to one optional listener, which
 * receives only the new horizontal and vertical offsets.
 */
package com.dorvavo.epubreader.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its scroll position to a listener.
 */
public class ObservableWebView extends WebView {

    /**
     * Holds at most one listener; setting another replaces it, and setting null stops the reports.
     */
    private OnScrollChangedListener onScrollChangedListener;

    public interface OnScrollChangedListener {
        void onScrollChanged(int x, int y);
    }

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The WebView's own handling runs before the listener hears of the change; the old offsets
        // are not passed on.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(l, t);
        }
    }
}
