/*
 * Builds and reads links that carry a magazine as Base64 text in the form titleId/guid/name, and
 * reports magazine views to the App Indexing API. parseDeepLink strips the scheme prefix, and
 * decodeMagazine turns the rest back into a Magazine, returning null on any failure. indexMagazine
 * starts a view with an app link and a web URL, and indexMagazineLink ends it with the same app
 * link, so the two are called as a pair. Both do nothing when the client is null or the device is
 * a tablet.
 */
package com.dorvavo.magclonerbase.pm.util;

import android.app.Activity;
import android.net.Uri;
import android.util.Base64;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.io.UnsupportedEncodingException;

public class MagazineDeepLinks {

    private static final String SCHEME_LINK_PREFIX = "magreader://magazine/";
    private static final String ANDROID_APP_LINK_PREFIX = "android-app://com.example.magreader/" + "magazine/";
    /**
     * Title id, GUID and name joined by slashes: id 42, GUID g and name Food give 42/g/Food before
     * encoding.
     */
    private static final String LINK_FORMAT = "%d/%s/%s";
    private static final String WEB_URL_FORMAT = "https://www.magreader.example/viewmagazine.aspx?title=%s&titleid=%d";

    public static boolean isDeepLink(String queryParam) {
        // Only links that start with the exact custom scheme prefix count.
        return queryParam.startsWith(SCHEME_LINK_PREFIX);
    }

    public static Magazine parseDeepLink(String url) {

        // Assumes the prefix is present, as isDeepLink checks; what remains is the Base64 payload.
        String link = url.substring(SCHEME_LINK_PREFIX.length());

        return decodeMagazine(link);
    }

    public static Magazine decodeMagazine(String link) {
        Magazine magazine = null;

        try {
            byte[] data = Base64.decode(link, Base64.DEFAULT);
            String linkString = new String(data, "UTF-8");

            // The split is limited to three parts, so a name containing "/" is kept whole.
            String[] splitString = linkString.split("/", 3);

            // A bad payload, such as a non-numeric id or fewer than three parts, throws here, and
            // the catch below leaves the result null.
            magazine = new Magazine(Integer.valueOf(splitString[0]), splitString[1], splitString[2]);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return magazine;
    }

    private static Uri buildAppLink(Magazine magazine) {
        String tempLink = String.format(LINK_FORMAT, magazine.getTitleId(), magazine.getTitleGuid(), magazine.getName());
        Uri uri = null;
        try {
            // Base64.NO_WRAP keeps line breaks out of the output, so none end up inside the URI.
            String encodedTempLink = Base64.encodeToString(tempLink.getBytes("UTF-8"), Base64.NO_WRAP);
            uri = Uri.parse(ANDROID_APP_LINK_PREFIX + encodedTempLink);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return uri;
    }

    private static Uri buildWebUrl(Magazine magazine) {
        // The name is URL encoded before it goes into the query string.
        return Uri.parse(String.format(WEB_URL_FORMAT, Uri.encode(magazine.getName()), magazine.getTitleId()));
    }

    public static void indexMagazine(GoogleApiClient mClient, Activity context, Magazine magazine) {
        if(mClient != null){
            Uri appLink = buildAppLink(magazine);

            Uri webUrl = buildWebUrl(magazine);

            //Don't perform for tablet
            if (!DeviceUtils.isTablet(context)) {
                // Reports that the magazine is being viewed, with its name as the title and the
                // web URL alongside the app link.
                AppIndex.AppIndexApi.view(mClient, context, appLink, magazine.getName(), webUrl, null);
            }
        }
    }

    public static void indexMagazineLink(GoogleApiClient mClient, Activity context, Magazine magazine) {
        if(mClient != null){
            Uri appLink = buildAppLink(magazine);

            //Don't perform for tablet
            if (!DeviceUtils.isTablet(context)) {
                // Ends the view started by indexMagazine; the app link is rebuilt from the same
                // magazine, so it matches.
                AppIndex.AppIndexApi.viewEnd(mClient, context, appLink);
            }
        }
    }

}
