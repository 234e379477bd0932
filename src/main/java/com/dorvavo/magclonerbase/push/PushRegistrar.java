package com.dorvavo.magclonerbase.push;

import android.content.Context;

import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerreader.preferences.AppPreferences;

/**
 * Receives registration id from push provider
 */
public class PushRegistrar {

    public static void registerDevice(Context context, String appInstanceId) {
        if(context == null){
            return;
        }
        // must always store to prefs in case we need it later
        AppPreferences.setRegistrationId(context, appInstanceId);

        MagazineStoreApi api = MagazineStoreApi.getInstance(context);

        // send the registration id together with the current opt-in states
        api.sendOptIn(context, appInstanceId, AppPreferences.isPublishersOptIn(context), AppPreferences.isPartnerOptIn(context));
    }
}
