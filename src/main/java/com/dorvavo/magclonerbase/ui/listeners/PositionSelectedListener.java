/*
 * Callback interface that receives one selected position as an int.
 */
package com.dorvavo.magclonerbase.ui.listeners;

public interface PositionSelectedListener {
    void onPositionSelected(int position);
}
