/*
 * Base for activities shown as floating popups. onCreate reads the toolbar and button colours from
 * intent extras, with 0 meaning not supplied. setUpToolbar installs the layout's toolbar and
 * applies the toolbar colour, and resolveColour lets subclasses fall back to the primary colour.
 * The two layout methods size the window against the screen and dim what lies behind it.
 */
package com.dorvavo.magclonerreader.ui;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;

import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.util.DeviceUtils;

public abstract class PopupBase extends AppCompatActivity{

    protected static final String KEY_TOOLBAR_COLOUR="toolbar_colour";
    protected static final String KEY_BUTTON_COLOUR="button_colour";

    private int toolbarColour;
    /**
     * Raw extra value; subclasses can pass it to resolveColour to get the primary colour when it
     * is 0.
     */
    protected int buttonColour;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarColour=getIntent().getIntExtra(KEY_TOOLBAR_COLOUR,0);
        buttonColour=getIntent().getIntExtra(KEY_BUTTON_COLOUR,0);
    }


    protected void setUpToolbar(){
        Toolbar tb = (Toolbar) findViewById(AppResources.IdRes.toolbar);
        // Assumes the layout has a toolbar, since tb is used below without a null check.
        setSupportActionBar(tb);


        if(toolbarColour!=0){
            tb.setBackgroundColor(toolbarColour);
        }

    }


    public void setCompactDialogLayout() {
        WindowManager.LayoutParams localLayoutParams = this.getWindow()
                .getAttributes();

        // Small screens get a fixed width; others get the screen width minus the margin, capped at
        // the maximum. Example: a 1080 px wide screen, a 64 px margin and a 900 px maximum give
        // min(1016, 900) = 900.
        if (DeviceUtils.isSmallScreen(this)) {
            localLayoutParams.width = this.getResources().getDimensionPixelSize(
                    AppResources.DimenRes.popupFixedWidth);
        } else {

            Display display = getWindowManager().getDefaultDisplay();
            Point szPoint = new Point();
            display.getSize(szPoint);

            localLayoutParams.width = Math
                    .min((szPoint.x - this.getResources()
                                    .getDimensionPixelSize(AppResources.DimenRes.popupScreenMargin)),
                            getResources().getDimensionPixelSize(
                                    AppResources.DimenRes.popupMaxWidth));
        }
        // Height follows the content.
        localLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        localLayoutParams.alpha = 1.0F;
        localLayoutParams.dimAmount = 0.8F;
        // Plain assignment, so FLAG_DIM_BEHIND replaces any flags already in the attributes rather
        // than adding to them.
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        this.getWindow().setAttributes(localLayoutParams);
    }

    public void setLargeDialogLayout() {
        WindowManager.LayoutParams localLayoutParams = this.getWindow()
                .getAttributes();
        // Same rule as the compact layout, also applied to height with popupMaxHeight; small
        // screens get a fixed width and a fixed height.
        if (DeviceUtils.isSmallScreen(this)) {
            localLayoutParams.width = getResources().getDimensionPixelSize(AppResources.DimenRes.popupFixedWidth);
            localLayoutParams.height = getResources().getDimensionPixelSize(AppResources.DimenRes.popupFixedHeight);
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            Point szPoint = new Point();
            display.getSize(szPoint);

            localLayoutParams.width = Math
                    .min((szPoint.x - this.getResources()
                                    .getDimensionPixelSize(AppResources.DimenRes.popupScreenMargin)),
                            getResources().getDimensionPixelSize(
                                    AppResources.DimenRes.popupMaxWidth));
            localLayoutParams.height = Math
                    .min((szPoint.y - this.getResources()
                                    .getDimensionPixelSize(AppResources.DimenRes.popupScreenMargin)),
                            getResources().getDimensionPixelSize(
                                    AppResources.DimenRes.popupMaxHeight));
        }
        localLayoutParams.alpha = 1.0F;
        // Dims the background slightly less than the compact layout's 0.8.
        localLayoutParams.dimAmount = 0.7F;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        this.getWindow().setAttributes(localLayoutParams);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // The up arrow closes the popup.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    protected int  resolveColour(int colour){
        // 0, the default when no colour extra was given, maps to the app's primary colour.
        if(colour==0){
            return getResources().getColor(AppResources.ColorRes.colourPrimary);
        }else{
            return colour;
        }

    }



}
