/*
 * Answers build and device questions from resources and the package name, opens store listings
 * through a VIEW intent, and checks for app updates. isStoreApp and isMultiTitleApp build on
 * isPocketmagsApp, which tries the package name before the title id, and isAutoRestoreApp builds
 * on isNotExcludedPackage. checkForUpdate asks ContentRequests for the published version and
 * compares it with a fixed local version. It may then show a dialog whose buttons record the press
 * in AppPreferences.
 */
package com.dorvavo.magclonerreader.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerreader.AppResources;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetAppVersion;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.request.ContentRequests;

public class AppHelper {

	/**
	 * Reads a bool resource, so the answer can vary by resource qualifiers.
	 */
	public static boolean isTablet(Context context){
		return context.getResources().getBoolean(AppResources.BoolRes.IS_TABLET);
	}

	public static boolean isRemoteEnabled(Context context){
		// Any value but exactly "0" counts as enabled, so "1" and "false" both return true.
		return !context.getString(AppResources.StringRes.REMOTE_ENABLED).equals("0");
	}

	/** Checks if this is the main store app */
	public static boolean isPocketmagsApp(Context context){

		if(isPocketmagsPackage(context)){
			return true;
		}

		// if not on the main store package (e.g. a custom build), check the title id
		boolean isMainStore = false;
		try {
			String titleId = context.getString(AppResources.StringRes.TITLE_ID);
			// A missing resource throws, and the catch turns that into false.
			isMainStore = titleId.equals("2306");
		}catch(Exception e){
			e.printStackTrace();
		}

		return isMainStore;
	}

	/** Checks if the package name is the main store package */
	public static boolean isPocketmagsPackage(Context context){
		// check what package we're currently on
		try {
			// A null context throws here, and the catch returns false.
			return context.getPackageName().equals("com.dorvavo.pocketmags");
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/** Store apps sell many titles: the main store app */
	public static boolean isStoreApp(Context context){
		return isPocketmagsApp(context);
	}

	/** Apps whose issues come from several titles: the main store app or a remote multi-title app */
	public static boolean isMultiTitleApp(Context context){
		return isPocketmagsApp(context) || isRemoteEnabled(context);
	}

	public static Magazine createMagazine(Context context){

		// TITLE_ID must parse as an int or Integer.valueOf throws; only the name, guid and id are
		// filled, and the other fields get empty strings.
		return new Magazine(context.getString(AppResources.StringRes.TITLE_NAME), context.getString(
				AppResources.StringRes.TITLE_GUID), "", "", Integer.valueOf(context.getString(
				AppResources.StringRes.TITLE_ID)), "", "", "", "", "");
	}

	public static void openStoreListing(Context context, String packageName){
		Intent browse = new Intent(Intent.ACTION_VIEW);

		// Branches on DeviceUtils.isTablet, not on this class's isTablet.
		if(DeviceUtils.isTablet(context)){
			browse.setData(Uri.parse("amzn://apps/android?p="+packageName.replace("amzn://apps/android?p=","")));
		}
		else{
			browse.setData(Uri.parse("market://details?id="+packageName.replace("market://details?id=","")));
		}

		// If no app handles the URI, startActivity throws ActivityNotFoundException to the caller.
		context.startActivity(browse);
	}

	public static void openStoreListingWithReferral(Context context, String packageName, String referralLink){
		Intent browse = new Intent(Intent.ACTION_VIEW);
		if(DeviceUtils.isTablet(context)){
			browse.setData(Uri.parse("amzn://apps/android?p="+packageName.replace("amzn://apps/android?p=","")));
		}
		else{
			browse.setData(marketUri(packageName, referralLink));
		}
		context.startActivity(browse);
	}

	public static Uri marketUri(String packageName, String referralLink){
		String referralString = "";
		if(referralLink != null){
			referralString = "&referrer=" + referralLink;
		}
		return Uri.parse("market://details?id="+packageName.replace("market://details?id=","")+referralString);
	}

	public static boolean isSpecialEdition(Context context){

		if(isSpecialBuild(context)){
			return true;
		}else{
			Resources r = context.getResources();
			return r.getBoolean(AppResources.BoolRes.SPECIAL_BUILD_FALLBACK);		}
	}

	/**
	 * toLowerCase() here uses the default locale, which is what the lint check this annotation
	 * silences looks for.
	 */
	@SuppressLint("DefaultLocale")
	public static boolean isSpecialBuild(Context context){
		boolean special;

		try{
			// The lowercased title name must equal a fixed string; a missing resource gives false.
			special =  context.getResources().getString(AppResources.StringRes.TITLE_NAME).toLowerCase().equals("25a2ec57-c2d2-4ce4-a489-0c83de4cd39e");
		}catch(Resources.NotFoundException e){
			special = false;
		}

		return special;
	}

	public static boolean isNotExcludedPackage(Context context){
		if(context == null){return false;}
		String packageName = context.getPackageName();

		// these packages always return true
		final String excludedPackage1="air.com.pixelmags.reader.managed.android_amazon.aceville";
		final String excludedPackage2="air.com.pixelmags.reader.managed.android_amazon.acevile";
		// The first two names match by prefix, so suffixed variants also pass, while the third
		// must match exactly; every other package reads a bool resource.
		final String excludedPackage3="air.com.pixel_mags.reader.managed.android_amazon.factory.skiing";

		// if it's one of the listed packages, return TRUE
        if(packageName.startsWith(excludedPackage1) || packageName.startsWith(excludedPackage2) || packageName.equals(excludedPackage3)){
			return true;
        }else{
			// otherwise it's a normal package, read the value from the settings xml
			return context.getResources().getBoolean(AppResources.BoolRes.NOT_EXCLUDED_DEFAULT);
		}
	}

	public static boolean isAutoRestoreApp(Context context){
		// Non-tablets never qualify; tablets do when isNotExcludedPackage holds or when the
		// package name has a fixed prefix.
		if(!DeviceUtils.isTablet(context)) {
			return false;
		}else if(isNotExcludedPackage(context)){
			return true;
		}else{
			String packageName = context.getPackageName();
			return packageName.startsWith("com.futurenet.");
		}
	}

	/** Checks if there is a new update available on the store */
	public static void checkForUpdate(final Context context, String titleId){

		// the local version, split into its parts
		final String[] splitVersion = "4.13.3".split("\\.");

        // Failures reach the empty error listener, so nothing is shown.
        ContentRequests.getInstance(context).checkAppVersion(
        context,
        titleId,
        new Response.Listener<GetAppVersion>() {
            @Override
            public void onResponse(GetAppVersion response) {
                // Any exception here, such as one from a non-numeric version part, is swallowed
                // and no dialog appears.
                try {
                    if (response != null && response.value != null) {

						// Grab the correct version number
						String[] dbVersion;
						// Picks the version field by DeviceUtils.isTablet, the same way
						// openStoreListing picks the store.
						if(DeviceUtils.isTablet(context)){
							dbVersion = response.value.Amazon.split("\\.");
						}else{
							dbVersion = response.value.Android.split("\\.");
						}

						// Compare each version number against the local one
						boolean hasUpdate = false;
						// loop through the version parts; the first part that differs from the local part decides whether to flag the update
						for (int i = 0; i < dbVersion.length; i++) {
							int remotePart = Integer.parseInt(dbVersion[i]);
							int localPart = i < splitVersion.length ? Integer.parseInt(splitVersion[i]) : 0;
							if(remotePart != localPart){
								hasUpdate = remotePart > localPart;
								break;
							}
						}

						// Show the update
						if(hasUpdate && AppPreferences.isUpdateLaterExpired(context)){
							// Shown only when the remote version is newer and isUpdateLaterExpired
							// allows it.
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder.setTitle(AppResources.StringRes.UPDATE_TITLE);
							builder.setMessage(AppResources.StringRes.UPDATE_MESSAGE);

							builder.setNegativeButton(AppResources.StringRes.UPDATE_LATER, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppPreferences.recordPressedUpdateLater(context);
									dialog.dismiss();
								}
							});

							builder.setPositiveButton(AppResources.StringRes.OK, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Opens this app's own listing, then records the press just as
									// the negative button does.
									AppHelper.openStoreListing(context,context.getPackageName());
									AppPreferences.recordPressedUpdateLater(context);
									dialog.dismiss();
								}
							});

							AlertDialog alert = builder.create();
							alert.show();

						}
					}
				} catch(Exception ignored){}
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

	}

	public static String getTitleId(Context context){
		// buildTitleLink uses this raw string, while createMagazine parses the same resource as an
		// int.
		return context.getString(AppResources.StringRes.TITLE_ID);
	}

	public static String getTitleName(Context context){
		return context.getString(AppResources.StringRes.TITLE_NAME);
	}

	public static void openPocketmagsListing(Context context, String referralUrl) {
		// Goes through openStoreListingWithReferral, so tablets lose the referral.
		openStoreListingWithReferral(context, "com.triactivemedia.pocketmags", referralUrl);
	}
}
