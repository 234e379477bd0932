/*
 * Shared base for the epub screens: onCreate reads the issue and epub from the intent extras into
 * protected fields for subclasses. setUpToolbar colours the toolbar and, when applyToolbarColour
 * returns false, fetches the title's home layout to get a colour. Subclasses call super.onCreate
 * before using epub or issue, and may override onHomeLayoutLoaded to act once the fetched colour
 * is applied.
 */
package com.dorvavo.epubreader.ui.activities;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.epubreader.model.EPub;
import com.dorvavo.magclonerreader.datamodel.BaseIssueTitle;
import com.dorvavo.magclonerreader.datamodel.GetHomeLayout;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.request.ContentRequests;
import com.dorvavo.magclonerreader.ui.BaseActivity;

public abstract class ActivityBaseEpub extends BaseActivity {

    protected static final String ISSUE_KEY = "issue";
    protected static final String EPUB_KEY = "epub";
    protected EPub epub;
    protected Issue issue;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;
        issue = getIntent().getParcelableExtra(ISSUE_KEY);
        epub = getIntent().getParcelableExtra(EPUB_KEY);
    }


    @Override
    protected void setUpToolbar() {
        super.setUpToolbar();
        // A colour is fetched only when applying the current one returns false; the result arrives
        // later and recolours the toolbar.
        if (!applyToolbarColour(toolbar, false)) {
            loadHomeLayout();
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    protected void loadHomeLayout() {
        ContentRequests.getInstance(context).fetchHomeLayout(context, (BaseIssueTitle) issue, new Response.Listener<GetHomeLayout>() {
            @Override
            public void onResponse(GetHomeLayout getHomeLayout) {
                // A null layout leaves the toolbar as it was, and the hook is not called.
                if (getHomeLayout != null) {
                    toolbarColour = getHomeLayout.value.getTitleColour();
                    applyToolbarColour(toolbar, true);
                    onHomeLayoutLoaded();
                }
            }
        }, new Response.ErrorListener() {
            // Failures are ignored, leaving the existing colour in place.
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

    /**
     * Can be optionally overridden to get notified that the layout from the server has loaded
     */
    protected void onHomeLayoutLoaded() {

    }
}
