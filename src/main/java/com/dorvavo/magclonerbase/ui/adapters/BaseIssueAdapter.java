/*
 * Shared base for issue card adapters. It holds the issue list, the popup listener, a grayscale
 * paint and a map of checked positions, and every change to that map triggers a list refresh. The
 * constructor only passes the colour up, so subclasses fill these fields themselves. They may also
 * override the empty filter and pin-progress hooks.
 */
package com.dorvavo.magclonerbase.ui.adapters;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.support.annotation.ColorInt;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.dorvavo.magclonerbase.ui.listeners.IssueMagazineClickListener;
import com.dorvavo.magclonerbase.views.IssuePinProgress;
import com.dorvavo.magclonerreader.datamodel.Issue;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class BaseIssueAdapter<T> extends IssueCardAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected ArrayList<Issue> issues;
	protected IssueMagazineClickListener popupListener;
	protected Paint grayscalePaint;
	/**
	 * Keyed by list position rather than by issue; a position with no entry counts as unchecked.
	 */
	protected HashMap<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

	public BaseIssueAdapter(Context context, @ColorInt int colour) {
		super(context, colour);
	}

	/**
	 * A colour matrix with saturation 0 turns colours into grays; HomeIssueAdapter uses this paint
	 * as a view layer paint for archived issues.
	 */
	protected void createGrayscalePaint() {

		//generate grayscale style
		grayscalePaint = new Paint();
		ColorMatrix ma = new ColorMatrix();
		ma.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(ma);
		grayscalePaint.setColorFilter(filter);

	}

	public void bindPopupMenu(ImageButton popupMenuBtn, final int position) {
		if (popupListener != null) {
			popupMenuBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupListener.onIssueClicked(v, position);
				}
			});
		}
	}

	/**
	 * Each of the three checked-state changes calls notifyDataSetChanged, so the visible cards are
	 * rebound right away.
	 */
	public void setChecked(int position, boolean value) {
		checkedStates.put(position, value);
		notifyDataSetChanged();
	}

	public void uncheck(int position) {
		checkedStates.remove(position);
		notifyDataSetChanged();
	}

	public void clearChecked() {
		checkedStates.clear();
		notifyDataSetChanged();
	}

	/**
	 * Does nothing here; HomeIssueAdapter overrides it to swap in the filtered issue list and
	 * reload custom issues.
	 */
	public void applyFilter(ArrayList<T> filteredItems) {
	}

	public void updatePinProgress(int position, IssuePinProgress pinProgress) {
	}

}
