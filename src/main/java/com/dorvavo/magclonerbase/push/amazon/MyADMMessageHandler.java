package com.dorvavo.magclonerbase.push.amazon;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.dorvavo.magclonerbase.push.NotificationHelper;
import com.dorvavo.magclonerbase.push.PushRegistrar;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.util.Logger;

public class MyADMMessageHandler extends ADMMessageHandlerBase {
	private static final String TAG = "MyADMMessageHandler";

	/**
	 * Declared in the manifest so ADM broadcasts are routed to this handler class.
	 */
	public static class Receiver extends ADMMessageReceiver {
		public Receiver() {
			super(MyADMMessageHandler.class);
		}
	}

	public MyADMMessageHandler(String className) {
		super(className);
	}

	/**
	 * No-arg constructor so the system can create the handler, naming it after this class.
	 */
	public MyADMMessageHandler() {
		super(MyADMMessageHandler.class.getName());
	}

	/**
	 * Passes the received push message intent on to the notification handler.
	 */
	@Override
	protected void onMessage(final Intent intent) {
		Logger.verbose(TAG, "Message recieved");

		// A new helper per message, built on the application context because the service context
		// does not outlive the message.
		final NotificationHelper push = new NotificationHelper(getApplicationContext());
		push.handlePushIntent(intent);

	}

	/**
	 * Logs the registration error.
	 */
	@Override
	protected void onRegistrationError(final String string) {
		Log.e(TAG, string);
	}

	/**
	 * Logs the new registration ID and passes it on to the push registrar.
	 */
	@Override
	protected void onRegistered(final String newRegistrationId) {
		Logger.verbose(TAG, "RegistrationID: " + newRegistrationId);
		PushRegistrar.registerDevice(getApplicationContext(), newRegistrationId);
	}

	/**
	 * Turns off the opt-in preference and passes the registration ID on to
	 * the push registrar.
	 */
	@Override
	protected void onUnregistered(final String registrationId) {
		// Opt-in is turned off but the current partner opt-in value is kept.
		AppPreferences.setOptIn(getApplicationContext(), false, AppPreferences.isPartnerOptIn(getApplicationContext()));
		// The registration ID is still sent on unregistration so the server gets the new opt-in
		// state.
		PushRegistrar.registerDevice(getApplicationContext(), registrationId);
	}


}
