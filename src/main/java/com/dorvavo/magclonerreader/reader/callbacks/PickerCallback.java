package com.dorvavo.magclonerreader.reader.callbacks;

import android.graphics.Point;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Picker;

/**
 * Receives taps from the picker views placed on a page or inside a gallery item.
 */
public interface PickerCallback {

    void onPickerClicked(Picker picker, int seekTo, int position, View view);

    Point getViewportSize();
}
