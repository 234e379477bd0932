/*
 * Store navigation drawer that adds two fixed buttons and a list of category buttons to the base
 * NavigationDrawer. setup must run first: it finds the views, wires the clicks and, unless remote
 * mode is on, loads categories from MagazineStoreApi and inflates one button per category. Tapping
 * a category goes to the home activity unless it is already selected or there is no connection.
 * The fixed buttons navigate through the inherited listener, and selectDestination highlights the
 * matching one before delegating to the base drawer.
 */
package com.dorvavo.magclonerbase.pm.drawer;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmHome;
import com.dorvavo.magclonerbase.pm.util.LayoutUtils;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerbase.ui.navigation.NavigationListener;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetStoreCategories;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.ui.BaseActivity;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceFeatures;

import java.util.ArrayList;

public class PmDrawerFragment extends NavigationDrawer {

	private LinearLayout categoriesContainer;
	private ArrayList<StoreCategory> categories;
	private TextView onDeviceButton;
	private TextView myPocketMagsButton;
	private ActivityPmHome pmHome;
	private int selectedCategoryId;

	/**
	 * Fills inherited fields: the navigation listener, the starting item index and the home
	 * activity that receives category taps.
	 */
	public PmDrawerFragment(NavigationListener callback, int defaultNavigationItem, ActivityPmHome activity) {
		listener = callback;
		itemIndex = defaultNavigationItem;
		pmHome = activity;
	}

	@Override
	public void setup(Bundle icicle, BaseActivity activity, Context context) {
		super.setup(icicle, activity, context);

		categoriesContainer = (LinearLayout) activity.findViewById(R.id.navigation_drawer_pm_categories_root);
		onDeviceButton = (TextView) activity.findViewById(R.id.drawer_button_on_device);
		// Registering this fragment routes both fixed buttons through onClick below.
		onDeviceButton.setOnClickListener(this);
		myPocketMagsButton = (TextView) activity.findViewById(R.id.drawer_button_my_pocketmags);
		myPocketMagsButton.setOnClickListener(this);

		// In remote mode the second fixed button and the whole category section are hidden, and no
		// category request is made.
		if (AppHelper.isRemoteEnabled(context)) {
			myPocketMagsButton.setVisibility(View.GONE);
			View v = activity.findViewById(R.id.navigation_drawer_pm_categories_container);
			v.setVisibility(View.GONE);
		} else {
			loadCategories();
		}

		// on L+ apply status bar height to drawer
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// add padding to the header
			View header = activity.findViewById(R.id.drawer_header);
			// Padding by the status bar height keeps the header content from sitting under the
			// status bar.
			header.setPadding(0, DeviceFeatures.getStatusBarHeight(context), 0, 0);
		}
	}

	private void loadCategories() {

		// A category list kept from an earlier load is reused, so running setup again on the same
		// instance makes no new request.
		if(categories != null && categories.size() > 0) {
			addCategoryButtons();
		} else {

			// load categories
			MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);
			dataVolley.fetchStoreCategories(context, new Response.Listener<GetStoreCategories>() {
				@Override
				public void onResponse(GetStoreCategories response) {
					// The stored list is replaced only by a non-empty response. Errors are
					// ignored, leaving the container as it was.
					if (response != null && response.value != null) {
						if (response.value.Categories != null && response.value.Categories.size() > 0) {
							categories = response.value.Categories;
							addCategoryButtons();
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			}, false);
		}
	}

	private void addCategoryButtons() {
		// Clearing first keeps repeated calls from stacking duplicate buttons.
		categoriesContainer.removeAllViews();

		LayoutInflater inflater = LayoutInflater.from(context);
		for (final StoreCategory cat : categories) {
			Button button = (Button) inflater.inflate(R.layout.pm_drawer_categories_list_item, null);
			button.setText(cat.Name);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// selectedCategoryId starts at 0 until setSelectedCategory runs, so a category
					// with Id 0 counts as selected at first and only closes the drawer.
					if (cat.Id == selectedCategoryId) {
						drawerLayout.closeDrawers();
					} else {
						// When checkConnection returns false, nothing here runs and the drawer
						// stays open.
						if (LayoutUtils.checkConnection(context)) {
							pmHome.onCategoryClicked(cat);
							drawerLayout.closeDrawers();
						}
					}
				}
			});
			categoriesContainer.addView(button);
		}

	}

	/**
	 * The host must call this after a category opens so a second tap on it only closes the drawer;
	 * the category must be non-null.
	 */
	public void setSelectedCategory(StoreCategory category) {
		selectedCategoryId = category.Id;
	}

	@Override
	public void onClick(View v) {
		// The base drawer handles its own items first; the fixed buttons are then matched by
		// reference.
		super.onClick(v);
		if (v == onDeviceButton) {
			listener.navigate(Destination.ON_DEVICE);
		} else if (v == myPocketMagsButton) {
			listener.navigate(Destination.MY_POCKETMAGS);
		}
	}

	@Override
	public void selectDestination(Destination destination) {
		// The null checks allow this to be called before setup has found the buttons. Each button
		// is reset before the match is highlighted, so at most one stays highlighted.
		if (onDeviceButton != null) {
			resetItem(onDeviceButton);
			if (destination == Destination.ON_DEVICE) {
				highlightItem(onDeviceButton);
			}
		}

		if (myPocketMagsButton != null) {
			resetItem(myPocketMagsButton);
			if (destination == Destination.MY_POCKETMAGS) {
				highlightItem(myPocketMagsButton);
			}
		}
		super.selectDestination(destination);
	}
}
