package com.dorvavo.magclonerbase.push.google;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorvavo.magclonerbase.push.NotificationHelper;

/**
 * Receives GCM push broadcasts and passes message intents on to the
 * notification handler.
 *
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// getInstance is called on every broadcast because the receiver keeps no state between
		// calls.
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Anything other than a send error or deleted-messages notice is treated as a message,
		// including a null type.
		if (!"send_error".equals(messageType) && !"deleted_messages".equals(messageType)) {
			final NotificationHelper push = new NotificationHelper(context);
			push.handlePushIntent(intent);
		}
		// RESULT_OK is set even when the broadcast is ignored.
		setResultCode(Activity.RESULT_OK);
	}
}
