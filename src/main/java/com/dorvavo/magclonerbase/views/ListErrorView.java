/*
 * Builds its content in code: a vertical, horizontally centred column with the icon above the
 * message, itself centred in the frame. Callers set the text from either a string resource or a
 * plain string, and choose the icon by resource.
 */
package com.dorvavo.magclonerbase.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Message shown in place of an empty or failed list: an icon above a line of text.
 */
public class ListErrorView extends FrameLayout {

    private ImageView icon;
    private TextView message;

    public ListErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        icon = new ImageView(context);
        message = new TextView(context);
        // Centring the text keeps a wrapped, multi-line message lined up under the icon.
        message.setGravity(Gravity.CENTER);
        content.addView(icon);
        content.addView(message);
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setMessage(int resId) {
        message.setText(resId);
    }

    public void setErrorText(String text) {
        message.setText(text);
    }

    public void setIcon(int resId) {
        icon.setImageResource(resId);
    }
}
