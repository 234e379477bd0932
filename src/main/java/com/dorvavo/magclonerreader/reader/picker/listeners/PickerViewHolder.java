package com.dorvavo.magclonerreader.reader.picker.listeners;

import android.view.View;

import com.dorvavo.magclonerreader.datamodel.Picker;

/**
 * A picker and the view made for it. pending marks a view already added to its page.
 */
public class PickerViewHolder {

    public Picker picker;
    public View view;
    public boolean pending;

    public PickerViewHolder(Picker picker) {
        this.picker = picker;
    }

    public PickerViewHolder(Picker picker, View view) {
        this.picker = picker;
        this.view = view;
    }
}
