// Stand-in for Amazon Device Messaging ADM: registration makes a local id and sends it to this app's
// ADMMessageReceiver as the registration broadcast.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String REGISTRATION_ACTION = "com.amazon.device.messaging.intent.REGISTRATION";
    private final Context context;

    public ADM(Context context) {
        this.context = context;
    }

    public String getRegistrationId() {
        return prefs().getString("registration_id", null);
    }

    public void startRegister() {
        String id = UUID.randomUUID().toString();
        prefs().edit().putString("registration_id", id).apply();
        context.sendBroadcast(new Intent(REGISTRATION_ACTION).setPackage(context.getPackageName()).putExtra("registration_id", id));
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("adm_standin", 0);
    }
}
