/*
 * Hosts one settings fragment below a toolbar. launch picks the Amazon fragment on tablets and the
 * Pocketmags fragment otherwise, passing that choice as an int extra, and onCreate builds the
 * fragment from the extra. The fragment is inserted only on first creation; after recreation the
 * fragment manager restores the existing one. Any result returned from an activity started here
 * sets result 3003 and closes the screen.
 */
package com.dorvavo.magclonerbase.ui.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.DeviceUtils;

public class SettingsActivity extends BaseActivity {

    private static final int TYPE_DEFAULT = 0;
    private static final int TYPE_AMAZON = 1;
    private static final String EXTRA_TYPE = "type";
    private BaseSettingsFragment fragment;

    public static void launch(Activity activity) {
        if (DeviceUtils.isTablet(activity)) {
            launchWithType(activity, TYPE_AMAZON);
        } else {
            launchWithType(activity, TYPE_DEFAULT);
        }
    }

    private static void launchWithType(Activity activity, int type) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        // Started for result with request code 4001. onActivityResult below answers its own caller
        // with 3003.
        activity.startActivityForResult(intent, 4001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setUpToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra falls back to the Pocketmags fragment. Any other type value leaves
        // fragment null.
        int type = getIntent().getIntExtra(EXTRA_TYPE, TYPE_DEFAULT);
        if (type == TYPE_DEFAULT) {
            fragment = new PocketmagsSettingsFragment();
        } else if (type == TYPE_AMAZON) {
            fragment = new AmazonSettingsFragment();
        }

        if (savedInstanceState == null) {
            onUserDetailsMissing();
        }
    }

    /**
     * Shows the settings fragment, finishing when there is none
     */
    private void onUserDetailsMissing() {
        if (fragment == null) {
            finish();
        }
        // Insert the fragment by replacing any existing fragment
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow simply finishes this activity instead of navigating to a
            // parent screen.
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request or result code, any returning child replaces this screen's result
        // with 3003 and ends it.
        setResult(3003);
        finish();
    }
}
