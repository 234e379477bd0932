package com.dorvavo.magclonerbase.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.appindexing.AndroidAppUri;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.util.MagazineDeepLinks;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.util.Logger;

/**
 * Receives install referrers from the Play Store and stores them (or a deep link) in the
 * default shared preferences until they are sent.
 */
public class InstallReferrer extends BroadcastReceiver {

    private static final String tag = "InstallReferrer";
    /**
     * Pending referrer string; loadReferrer reads it with an empty-string default.
     */
    private static final String prefReferral = "pref_referral";
    /**
     * True once the server accepted the referrer or none was stored; set back to false after any
     * failed send so a later call retries.
     */
    private static final String prefReferralSent = "pref_referral_sent";
    /**
     * Deep link waiting to be consumed by getDeeplinkMagazine; an empty string means none is
     * pending.
     */
    private static final String prefDeeplink = "pref_deeplink";
    /**
     * Referrers starting with this are saved as deep links instead; its 11 characters are cut off
     * before decoding.
     */
    private static final String deeplinkPrefix = "pocketmags/";

    public InstallReferrer() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.verboseIf(tag, "Received install broadcast", true);
        String refVal = intent.getStringExtra("android.intent.extra.REFERRER_NAME");
        if (refVal != null && refVal.startsWith("android-app://")) {
            AndroidAppUri appUri = AndroidAppUri.newAndroidAppUri(Uri.parse(refVal));
            String callerAppName = appUri.getPackageName();
            String selfAppName = context.getPackageName();
            // Only a launch from this same package stores anything: the deep-link part after the
            // package, rebuilt as scheme, host and path, becomes the referrer, while any other
            // caller, the app crawler included, stores nothing.
            if (selfAppName.equals(callerAppName)) {

                String ref = appUri.getDeepLinkUri().getHost();

                saveReferrer(context, appUri.getDeepLinkUri().toString());
            } else if ("com.google.appcrawler".equals(callerAppName)) {
                // ignored
            }
        } else {
            String action = intent.getAction();
            if (action != null && TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
                try {
                    // A missing referrer extra makes startsWith throw, which the catch below
                    // absorbs, so nothing is stored for that broadcast.
                    String referrer = intent.getStringExtra("referrer");
                    Logger.verboseIf(tag, "Referrer = " + referrer, true);
                    if (referrer.startsWith(deeplinkPrefix)) {
                        saveDeeplink(context, referrer);
                    } else {
                        saveReferrer(context, referrer);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends the stored referrer if it has not been sent yet.
     */
    public static void sendPendingReferrer(final Context context) {

        Logger.verboseIf(tag, "Checking send referrer", true);
        // Once the flag is true nothing is sent again, and saving a newer referrer does not clear
        // it.
        if (!isReferrerSent(context)) {

            final String referrer = loadReferrer(context);

            // loadReferrer defaults to an empty string, so null only arises when reading
            // preferences throws; both cases mark the referrer as sent so the check is not
            // repeated.
            if (referrer == null || referrer.equals("")) {
                //No referrer set, just set sent
                setReferrerSent(context, true);
                return;
            }

            try {
                Logger.verboseIf(tag, "Sending referrer: " + referrer, true);

                String guid = context.getString(R.string.guid);

                MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);

                // The app's guid string resource travels with the referrer; the call returns at
                // once and the result arrives in one of the two listeners below.
                dataVolley.sendReferralLink(context,
                        guid,
                        referrer,
                                new Response.Listener<BaseJsonResponse>() {
                            @Override
                            public void onResponse(BaseJsonResponse baseJsonResponse) {
                                // Only a non-null response with success set counts; anything else
                                // leaves the flag false so the next call sends again.
                                if (baseJsonResponse != null && baseJsonResponse.success) {
                                    setReferrerSent(context, true);
                                    Logger.infoIf(tag, "Referral data sent", true);
                                } else {
                                    setReferrerSent(context, false);
                                    Logger.infoIf(tag, "Error sending referral data", true);
                                }


                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // A network or server error also leaves the flag false, keeping
                                // the referrer pending for a later retry.
                                setReferrerSent(context, false);
                                Logger.infoIf(tag, "Error sending referral data", true);
                            }
                        }
                );

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void saveReferrer(Context context, String referrer) {
        // commit writes synchronously before returning, so the value is stored by the time
        // onReceive finishes.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefReferral, referrer).commit();
    }

    private static String loadReferrer(Context context) {
        String referrer = null;
        try {
            referrer = PreferenceManager.getDefaultSharedPreferences(context).getString(prefReferral, "");
        } catch (Exception ignored) {
        }
        return referrer;
    }

    private static boolean isReferrerSent(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefReferralSent, false);
    }

    private static void setReferrerSent(Context context, boolean isSent) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(prefReferralSent, isSent).commit();
    }

    private static void saveDeeplink(Context context, String deeplink) {
        // A null context makes saving a no-op, and loadDeeplink returns an empty string for it, so
        // getDeeplinkMagazine then yields null.
        if (context != null)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(prefDeeplink, deeplink).commit();
    }

    private static String loadDeeplink(Context context) {
        if (context == null)
            return "";
        return PreferenceManager.getDefaultSharedPreferences(context).getString(prefDeeplink, "");
    }

    public static Magazine getDeeplinkMagazine(Context context) {
        Magazine magazine = null;
        if (context != null) {
            String link = loadDeeplink(context);
            // The link is cleared before decoding, so each stored link produces a magazine at most
            // once; a stored deeplinkPrefix followed by abc reaches decodeMagazine as abc.
            if (!link.equals("")) {
                saveDeeplink(context, "");
                link = link.substring(deeplinkPrefix.length());
                magazine = MagazineDeepLinks.decodeMagazine(link);
            }
        }
        return magazine;
    }
}
