/*
 * Shows a picker's content in a WebView: inline HTML held in the picker, HTML files stored with
 * the issue, or the picker's hyperlink. load stores the picker and issue and configures the view
 * without loading anything. Content is loaded by onPageVisible and replaced with about:blank when
 * the page is hidden or the view detaches. An optional ListView is stopped from taking over
 * touches while a gesture runs on this view.
 */
package com.dorvavo.magclonerreader.reader.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Picker;
import com.dorvavo.magclonerreader.reader.callbacks.OverlayLifecycle;
import com.dorvavo.magclonerreader.util.IssueFiles;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.File;

@SuppressLint("SetJavaScriptEnabled")
public class PickerWebView extends WebView  implements OverlayLifecycle {

    private static final String TAG = "PickerWebView";
    private Picker picker;
    private Issue issue;
    private ListView listView;

    public PickerWebView(Context context) {
        super(context);

    }

    /**
     * configureWebView reads the picker, so it must run after the fields are set.
     */
    public void load(Picker picker, Issue issue) {
        this.picker = picker;
        this.issue = issue;
        configureWebView();
        stopLoading();
    }

    public void loadContent() {
        // 8192: HTML held in the picker, 16384: HTML files stored with the issue
        if (picker.LinkTypeId == Picker.TYPE_TEXTBLOCK) {
            // Empty base and history URLs, so the HTML has no origin to resolve relative links
            // against.
            loadDataWithBaseURL("", picker.HTML, "text/html", "UTF-8", "");

        } else if (picker.LinkTypeId == Picker.TYPE_EMBEDDED_HTML) {
            loadEmbeddedHtml();
        } else {
            loadUrl(picker.Hyperlink);
        }
    }

    /**
     * Tries default.htm, default.html, index.htm and index.html under html/<picker Id>/ in the
     * issue folder, in that order, and the first that exists wins. If none exists the view is set
     * GONE, and the index.html path is what reaches loadUrl.
     */
    private void loadEmbeddedHtml() {
        String path = IssueFiles.getIssueFolder(getContext(), issue);
        String htmPath = path + "/html/"+picker.Id+"/default.htm";
        File file = new File(htmPath);
        if(!file.exists()) {
            htmPath = path + "/html/"+picker.Id+"/default.html";
            file = new File(htmPath);
        }
        if(!file.exists()) {
            htmPath = path + "/html/"+picker.Id+"/index.htm";
            file = new File(htmPath);
        }
        if(!file.exists()) {
            htmPath = path + "/html/"+picker.Id+"/index.html";
            file = new File(htmPath);
        }
        if(!file.exists()) {
            Logger.error(TAG, "Cannot load embedded html");
            setVisibility(GONE);
        }
        String filePath = "file:///"+file.getAbsolutePath();
        loadUrl(filePath);
    }

    /**
     * The list whose touch interception is suspended while a gesture is on this view.
     */
    public void setInterceptListView(ListView interceptListView) {
        listView = interceptListView;
    }

    private void configureWebView() {
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Settings bit 0x20: open followed links outside the picker
                if ((picker.Settings & Picker.SETTING_OPEN_IN_BROWSER) != 0 ||
                        picker.Hyperlink.toLowerCase().contains("youtube")) {
                    // The picker's own URL is swallowed without loading; any other URL opens in an
                    // outside app through ACTION_VIEW.
                    if (!url.equals(picker.Hyperlink)) {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return true;
                } else {
                    // Returning false lets the WebView follow the link itself.
                    return false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Shows the error description to the user as a toast.
                Toast.makeText(getContext(), description, Toast.LENGTH_LONG).show();

            }
        });
        WebSettings ws = getSettings();
        if (picker.LinkTypeId == Picker.TYPE_TEXTBLOCK) {
            // Settings bit 0x80: transparent background
            if ((picker.Settings & Picker.SETTING_TRANSPARENT_BACKGROUND) != 0) {
                setBackgroundColor(Color.TRANSPARENT);
            } else {
                // Opaque background built from the picker's own red, green and blue values.
                setBackgroundColor(Color.argb(255, picker.Red, picker.Green, picker.Blue));
            }
        }else {
            // Pages other than text blocks start fully zoomed out to fit the width, and only they
            // get JavaScript.
            setInitialScale(1);
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
            ws.setJavaScriptEnabled(true);
        }
        setLayerType(LAYER_TYPE_NONE, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Loading blank content unloads the page once the view is off screen.
        stopLoading();
        loadUrl("about:blank");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listView != null) {
            int eventId = event.getAction();
            // Down and move keep the list from taking the gesture; up, cancel and any other action
            // hand control back to it.
            if (eventId == MotionEvent.ACTION_DOWN || eventId == MotionEvent.ACTION_MOVE) {
                listView.requestDisallowInterceptTouchEvent(true);
            } else {
                listView.requestDisallowInterceptTouchEvent(false);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onPageHidden() {
        // The page is unloaded while hidden and reloaded from scratch by onPageVisible, so scroll
        // position and page state are lost.
        loadUrl("about:blank");
    }

    @Override
    public void onPageVisible() { loadContent();
    }
}
