/*
 * Opens a picker full screen from its intent. The static starters pack the issue, the picker, a
 * gallery start index and the custom flag into the intent. onCreate reads them back and builds a
 * web view for web pickers, or a gallery view for any other link type.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.dorvavo.magclonerreader.animation.AnimationOptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.ui.BaseActivity;

/**
 * Full-screen picker: a web picker fills the screen with its page; galleries open as swipeable
 * pages at the given image.
 */
public class PickerActivity extends BaseActivity {

    private static final String KEY_PICKER = "picker";
    private static final String KEY_POSITION = "position";
    private static final String KEY_CUSTOM = "custom";

    public static void start(Context context, Issue issue, Picker picker, boolean isCustom) {
        // Plain starts always open a gallery at its first image.
        context.startActivity(buildIntent(context, issue, picker, 0, isCustom));
    }

    /**
     * The activity scales up from the tapped view.
     */
    public static void startWithTransition(Context context, Issue issue, Picker picker, int position, boolean isCustom, View view) {
        // The scale-up options bundle makes the new activity grow out of the given view's bounds.
        context.startActivity(buildIntent(context, issue, picker, position, isCustom), AnimationOptions.makeScaleUpBundle(view));
    }

    private static Intent buildIntent(Context context, Issue issue, Picker picker, int position, boolean isCustom) {
        Intent intent = new Intent(context, PickerActivity.class);
        intent.putExtra(KEY_ISSUE, issue);
        intent.putExtra(KEY_PICKER, picker);
        intent.putExtra(KEY_POSITION, position);
        intent.putExtra(KEY_CUSTOM, isCustom);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Both extras must be present; a missing picker would fail at the link type check below.
        Issue issue = intent.getParcelableExtra(KEY_ISSUE);
        Picker picker = intent.getParcelableExtra(KEY_PICKER);

        if (picker.LinkTypeId == Picker.TYPE_WEBVIEW) {
            PickerWebView webView = new PickerWebView(this);
            webView.load(picker, issue);
            webView.loadContent();
            setContentView(webView);
        } else {
            PickerGalleryView gallery = new PickerGalleryView(this);
            // Unlike the in-page galleries, this one gets no callback, pager or list to coordinate
            // with, a black background, and the start index taken from the intent.
            gallery.bind(issue, picker, null, Color.BLACK, null, intent.getIntExtra(KEY_POSITION, 0), null,
                    intent.getBooleanExtra(KEY_CUSTOM, false));
            setContentView(gallery);
        }
    }
}
