/*
 * Manages the stacking order and visibility of the picker views on a page. bringHotSpotsToFront
 * raises hot spot buttons above the other children. updateHotSpotVisibility matches each hot-spot
 * picker's view to its isHotSpotVisible flag, fading shown views in and notifying views that
 * implement HotSpotCallback or OverlayLifecycle.
 */
package com.dorvavo.magclonerreader.reader.picker.listeners;

import android.view.View;
import android.view.ViewGroup;

import com.dorvavo.magclonerreader.animation.ViewFadeAnimator;
import com.dorvavo.magclonerreader.reader.callbacks.OverlayLifecycle;
import com.dorvavo.magclonerreader.reader.picker.PickerHotspotView;

import java.util.ArrayList;

/**
 * Keeps hot spot buttons on top of a page's picker views and shows or hides the hot spots they
 * toggle.
 */
public class PickerViewVisibility {

    public static void bringHotSpotsToFront(ViewGroup parent) {
        // The views are collected first because bringToFront moves a child to the end of the child
        // list, which would shift indices during the scan and skip or revisit children.
        ArrayList<View> hotSpots = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof PickerHotspotView) {
                hotSpots.add(parent.getChildAt(i));
            }
        }
        for (View view : hotSpots) {
            view.bringToFront();
        }
    }

    public static void updateHotSpotVisibility(ViewGroup parent, ArrayList<PickerViewHolder> pickerViews) {
        if (pickerViews == null) {
            return;
        }
        for (PickerViewHolder holder : pickerViews) {
            if (holder.view == null || !holder.picker.IsHotSpot) {
                continue;
            }
            // Only changes are acted on: a view already in the wanted state is left alone, so
            // repeated calls neither fade it again nor notify it again.
            boolean shown = holder.view.getVisibility() == View.VISIBLE;
            if (holder.picker.isHotSpotVisible && !shown) {
                holder.view.setVisibility(View.VISIBLE);
                ViewFadeAnimator.fadeIn(holder.view);
                if (holder.view instanceof HotSpotCallback) {
                    ((HotSpotCallback) holder.view).onShow();
                }
                if (holder.view instanceof OverlayLifecycle) {
                    ((OverlayLifecycle) holder.view).onPageVisible();
                }
            } else if (!holder.picker.isHotSpotVisible && shown) {
                // INVISIBLE rather than GONE keeps the view's space in the layout; hiding is
                // instant, with no fade.
                holder.view.setVisibility(View.INVISIBLE);
                if (holder.view instanceof HotSpotCallback) {
                    ((HotSpotCallback) holder.view).onHide();
                }
                if (holder.view instanceof OverlayLifecycle) {
                    ((OverlayLifecycle) holder.view).onPageHidden();
                }
            }
        }
        parent.invalidate();
    }
}
