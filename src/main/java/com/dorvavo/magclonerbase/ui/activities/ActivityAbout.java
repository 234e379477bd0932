/*
 * Shows a fixed about layout under the toolbar, with an up arrow.
 */
package com.dorvavo.magclonerbase.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.ui.BaseActivity;

/**
 * Shows the notices of the open source libraries the app is built with.
 */
public class ActivityAbout extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setUpToolbar();
        getSupportActionBar().setTitle(R.string.about_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes this screen and returns to whatever started it. Every other
        // menu item goes to BaseActivity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
