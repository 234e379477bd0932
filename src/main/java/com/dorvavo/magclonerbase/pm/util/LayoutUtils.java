/*
 * Layout helpers: a network check that shows an error alert when the device is offline, and a grid
 * column count worked out from the screen width.
 */
package com.dorvavo.magclonerbase.pm.util;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;
import android.widget.GridView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;

public class LayoutUtils {

    /**
     * Returns whether a network is available, and shows the error alert only when it is not.
     */
    public static boolean checkConnection(Context context) {
        boolean connected = DeviceUtils.isNetworkAvailable(context);
        if (!connected) {
            DialogHelper.showErrorAlert(context);
        }
        return connected;
    }


    public static int calculateColumnCount(Context c, GridView gv){



         int columnWidth = c.getResources().getDimensionPixelSize(R.dimen.card_column_width);


        WindowManager wm = (WindowManager)c.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;

        // The column count is screen width divided by card width, rounded down: 1080 px over 320
        // px is 3.375, which gives 3. A screen narrower than one card gives 0.
        double cardPerColumn = (double) screenWidth / (double) columnWidth;

        return (int)Math.floor(cardPerColumn);
    }
}
