/*
 * Shared base for the app's activities. It installs the layout's toolbar as the action bar, draws
 * it under a translucent status bar where the device supports that, and colours it. The colour
 * comes from toolbarColour or, when that is 0, from the TOOLBAR_COLOUR_EXTRA intent extra, and a
 * change can be animated from the current colour. It also owns an optional filter spinner. The
 * spinner starts hidden, is filled by showFilters and is emptied by hideFilterSpinner, which
 * BaseFragment calls on attach and on resume.
 */
package com.dorvavo.magclonerreader.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.FilterObject;
import com.dorvavo.magclonerreader.util.ColorAnimator;
import com.dorvavo.magclonerreader.util.DeviceFeatures;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String    TAG                   = "BaseActivity";
    protected static final String  TOOLBAR_COLOUR_EXTRA   = "toolbarcolour";
    protected static final String KEY_MAGAZINE = "magazine";
    protected static final String KEY_ISSUE = "issue";


    /**
     * 0 means no colour has been chosen; a non-zero value is applied as is.
     */
    protected int toolbarColour;
    private Spinner filterSpinner;
    protected Toolbar toolbar;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected boolean applyToolbarColour(android.support.v7.widget.Toolbar toolbar, Boolean animate) {

        boolean toolbarColorSet = false;


        // Example: with a field value of 0 and no extra, or an extra of 0, toolbarColour stays 0
        // and the method returns false without touching the toolbar.
        if(toolbarColour==0){

            toolbarColour = getIntent().getIntExtra(TOOLBAR_COLOUR_EXTRA, 0);
        }

        if(toolbarColour!=0){

            // Animation needs a ColorDrawable background to read the start colour from; otherwise
            // the colour is set at once.
            if (toolbar.getBackground() instanceof ColorDrawable && animate) {
                ColorDrawable dFrom = (ColorDrawable) toolbar.getBackground();
                ColorAnimator.animateBackgroundColour(toolbar, dFrom.getColor(), toolbarColour);
            } else {
                toolbar.setBackgroundColor(toolbarColour);
            }
            toolbarColorSet = true;
        }


        return toolbarColorSet;
    }

    protected boolean isTranslucentStatusBarEnabled(){
        return DeviceFeatures.isTranslucentStatusSupported();
    }

    /**
     * Empty hook. BaseFragment calls it on resume when its own toolbarColour is 0, so subclasses
     * can restore their default colour here.
     */
    public void onToolbarColourReset(){

    }


    @SuppressLint("NewApi")
    public void animateToolbarToDefault(android.support.v7.widget.Toolbar toolbar){

        // Animates from the current colour when the background is a plain ColorDrawable, otherwise
        // jumps straight to the default.
        int colourTo = getResources().getColor(AppResources.ColorRes.toolbarDefault);

        if (toolbar.getBackground() instanceof ColorDrawable) {
            ColorDrawable dFrom = (ColorDrawable) toolbar.getBackground();
            ColorAnimator.animateBackgroundColour(toolbar,dFrom.getColor(),colourTo );
        } else {
            toolbar.setBackgroundColor(colourTo  );
        }


    }



    protected void setUpToolbar(){
        toolbar = (Toolbar) findViewById(AppResources.IdRes.toolbar);
        // Toolbar work is skipped for layouts without a toolbar, which also keeps
        // onUserDetailsMissing from padding a null toolbar.
        if(toolbar != null) {
            setSupportActionBar(toolbar);
            onUserDetailsMissing();
        }

        filterSpinner = (Spinner) findViewById(AppResources.IdRes.filterSpinner);
        if(filterSpinner!=null)
            filterSpinner.setVisibility(View.GONE);
    }

    // Draws the toolbar under a translucent status bar and pads it by the status bar height
    private void onUserDetailsMissing() {
        if (isTranslucentStatusBarEnabled()) {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);


            // The top padding keeps toolbar content below the status bar that now overlaps it.
            toolbar.setPadding(0, DeviceFeatures.getStatusBarHeight(this), 0, 0);
        }
    }


    public void hideFilterSpinner() {
        if (filterSpinner != null) {
            filterSpinner.setVisibility(View.GONE);
            // Clearing the adapter drops the previous filter list as well as hiding the spinner.
            filterSpinner.setAdapter(null);
        }
    }

    public void showFilters(ArrayList<FilterObject> filters, AdapterView.OnItemSelectedListener listener,int initalPosition) {
        if (filterSpinner != null) {
            filterSpinner.setVisibility(View.VISIBLE);
            ArrayAdapter<FilterObject> adapter =
                    new ArrayAdapter<FilterObject>(this,
                            AppResources.LayoutIds.filterSpinnerItem, filters);
            adapter.setDropDownViewResource(AppResources.LayoutIds.filterSpinnerDropdownItem);
            filterSpinner.setAdapter(adapter);
            filterSpinner.setOnItemSelectedListener(listener);
            // The listener is attached before the initial position is selected.
            filterSpinner.setSelection(initalPosition);
        }
    }
}
