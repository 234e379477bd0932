/*
 * Base adapter for issue cards. It loads the two pin drawables once and resolves the brand colour,
 * with 0 meaning the app brand colour. For each card it then colours the pin type icon and picks a
 * text pin, a custom pin or none.
 */
package com.dorvavo.magclonerbase.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.BaseAdapter;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.ui.viewholders.CardViewHolder;
import com.dorvavo.magclonerreader.downloaders.bitmap.ImageLoader;
import com.dorvavo.magclonerreader.util.DeviceUtils;

abstract public class IssueCardAdapter extends BaseAdapter {

	private Drawable customPinDrawable;
	private Drawable textPinDrawable;
	private boolean nightMode;
	private int brandColour;

	protected ImageLoader downloader;

	private static final boolean ENABLE_PIN_PROGRESS = true;

	public IssueCardAdapter(Context context, @ColorInt int colour) {
		customPinDrawable = context.getResources().getDrawable(R.drawable.pin_progress_custom);
		textPinDrawable = context.getResources().getDrawable(R.drawable.ic_action_textmode);
		// This flag comes from DeviceUtils.isSmallScreen and decides which of the two pin types
		// can appear.
		nightMode = DeviceUtils.isSmallScreen(context);
		downloader = ImageLoader.getInstance(context);
		if (colour == 0) {
			brandColour = context.getResources().getColor(R.color.app_brand_colour);
		} else {
			brandColour = colour;
		}
	}

	protected void bindPinStyle(CardViewHolder holder, boolean isEpub, boolean isCustom) {
		holder.pinTypeIcon.setBackgroundColor(brandColour);
		// The ePub check comes first. An issue that is both ePub and custom shows the text pin
		// when nightMode is false and the custom pin when it is true; the icon is hidden only when
		// neither branch matches.
		if (isEpub && !nightMode) {
			holder.pinTypeIcon.setVisibility(View.VISIBLE);
			holder.pinTypeIcon.setPinDrawable(textPinDrawable);
		} else if (isCustom && nightMode) {
			holder.pinTypeIcon.setVisibility(View.VISIBLE);
			holder.pinTypeIcon.setPinDrawable(customPinDrawable);
		} else {
			holder.pinTypeIcon.setVisibility(View.GONE);
		}
	}

}
