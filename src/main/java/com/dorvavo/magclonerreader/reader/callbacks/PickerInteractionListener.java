package com.dorvavo.magclonerreader.reader.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Picker;

/**
 * Implemented by the reader; page views report plain taps, picker activations and video clicks.
 */
public interface PickerInteractionListener {

    boolean isInteractive();

    void onPickerClick(Picker picker, int currentPosition);

    void onPickerOpened(Picker picker, int position, View pickerView);

    void onPickerTouch(MotionEvent event, int width, int height);
}
