package com.dorvavo.magclonerreader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Base fragment that hides the activity filter spinner and resets the toolbar colour when it has
 * none.
 */
public class BaseFragment extends Fragment {

    private static final String    TAG        = "BaseFragment";
    protected static final String  KEY_ISSUES = "issues";
    protected static final String KEY_MAGAZINE = "magazine";


    protected boolean         toolbarEnabled;
    protected int             toolbarColour = 0;
    protected int             accentColour  = 0;
    private BaseActivity baseActivity;



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host is not a BaseActivity.
        baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null) {
            baseActivity.hideFilterSpinner();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume, mToolbarColor = " + toolbarColour);
        applyDefaultToolbarColour();
        // Hidden again on resume because another fragment may have shown filters in the meantime.
        if (baseActivity != null) {
            baseActivity.hideFilterSpinner();
        }



    }

    protected void applyDefaultToolbarColour() {
        if (baseActivity!=null && toolbarColour == 0) {
            baseActivity.onToolbarColourReset();
        }

    }

    protected BaseActivity getBaseActivity() {
        return baseActivity;
    }

    /**
     * Start an activity for a result.
     *
     * Use for backward compatibility.
     *
     * See the android.app.Activity.startActivityForResult documentation for details.
     *
     * @param intent
     *            The intent to start.
     * @param requestCode
     *            If >= 0, this code will be returned in onActivityResult() when the activity exits.
     * @param options
     *            Additional options for how the Activity should be started.
     */
    public void startActivityForResultCompat(Intent intent, int requestCode, Bundle options) {

        // If Android 4.1+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Bit twiddling mutation to get the int index of this Fragment
            // Shifted to the top 16 bits
            if (requestCode != -1 && (requestCode & 0xffff0000) != 0) {
                throw new IllegalArgumentException("Can only use lower 16 bits for requestCode");
            }
            // -1 requests no result, so it is passed through unchanged.
            if (requestCode != -1) {
                Field f;
                try {
                    f = Fragment.class.getDeclaredField("mIndex");
                    f.setAccessible(true);

                    // The fragment index plus one goes into the top 16 bits so the result can be
                    // routed back to this fragment; index 2 with code 5 gives (3 << 16) + 5 =
                    // 196613.
                    requestCode = ((f.getInt(this) + 1) << 16) + (requestCode & 0xffff);
                }
                catch (NoSuchFieldException e) {
                    // Reflection failures are rethrown unchecked, so a support library without
                    // this private field will crash here.
                    throw new RuntimeException(e);
                }
                catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }

            ActivityCompat.startActivityForResult(getActivity(), intent, requestCode, options);
        } else {
            getActivity().startActivityFromFragment(this, intent, requestCode);
        }
    }

}
