package com.dorvavo.magclonerbase.push.google;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.util.Logger;

import java.io.IOException;
import java.sql.Timestamp;

public class GooglePushSetup {

	private static final String TAG = "GooglePushSetup";
	/**
	 * Seven days in milliseconds: 7 * 24 * 60 * 60 * 1000 = 604800000.
	 */
	public static final long EXPIRY_MS = 604800000L; //push registration expiry time

	private Context context;
	private GoogleCloudMessaging gcm;
	/**
	 * Read once from resources at construction and used for every register call.
	 */
	String senderId;
	private String registrationId;

	public GooglePushSetup(Context context) {
		this.context = context;
		senderId = context.getString(R.string.gcm_sender_id);
	}

	/**
	 * Registers only when no usable ID is stored; an empty string from getStoredRegistrationId
	 * means none is.
	 */
	public void registerIfNeeded() {

		registrationId = getStoredRegistrationId();
		if (registrationId.length() == 0) {
			registerInBackground();
		}

	}

	/**
	 * Returns "" when there is no ID, the app versionCode changed since it was saved, or the
	 * expiry time has passed.
	 */
	private String getStoredRegistrationId() {
		String registrationId = AppPreferences.getRegistrationId(context);
		if (registrationId.length() == 0) {
			Logger.verbose(TAG, "Registration not found.");
			return "";
		}

		int registeredVersion = AppPreferences.getGcmLastAppVersion(context);
		int currentVersion = getAppVersion(context);
		// An ID saved by another app version is dropped so a new one is requested after an
		// upgrade.
		if (registeredVersion != currentVersion || isRegistrationExpired()) {
			Logger.verbose(TAG, "App version changed or registration expired.");
			return "";
		}
		return registrationId;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * The register call does network I/O, so it runs on an AsyncTask off the main thread.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// The instance is created lazily on the worker thread and reused by later
					// registrations.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(context);
					}
					registrationId = gcm.register(senderId);
					msg = "Device registered, registration id=" + registrationId;

					// Persist the regID - no need to register again.
					storeRegistration(context, registrationId);
				} catch (IOException ex) {
					// On IOException nothing is stored, so the next registerIfNeeded tries again.
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
		}.execute(null, null, null);


	}

	/**
	 * Stores the registration ID, the app versionCode and the expiry time,
	 * and sends the registration ID to the server.
	 *
	 * @param context application's context.
	 * @param regId   registration ID
	 */
	private void storeRegistration(Context context, String regId) {
		// Version, ID and expiry are stored together so getStoredRegistrationId can check all
		// three.
		int appVersion = getAppVersion(context);
		Logger.verbose(TAG, "Saving regId on app version " + appVersion);

		AppPreferences.setRegistrationId(this.context, regId);
		AppPreferences.setGcmLastAppVersion(this.context, appVersion);

		//set the timestamp for the expiry
		long expirationTime = System.currentTimeMillis() + EXPIRY_MS;
		Logger.verbose(TAG, "Setting registration expiry time to " + new Timestamp(expirationTime));
		AppPreferences.setGcmExpiry(this.context, expirationTime);

		//push the token to our servers
		MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(this.context);
		// The server gets the current publisher and partner opt-in flags along with the new token.
		dataVolley.sendOptIn(this.context, regId, AppPreferences.isPublishersOptIn(this.context), AppPreferences.isPartnerOptIn(this.context));
	}

	/**
	 * Checks if the device has a registration token that has expired
	 *
	 * @return true if the stored registration has expired
	 */
	private boolean isRegistrationExpired() {
		long expirationTime = AppPreferences.getGcmExpiry(context);
		// Expiry is a stored absolute time in milliseconds; the ID counts as expired only once the
		// current time passes it.
		return System.currentTimeMillis() > expirationTime;
	}

}
