// Stand-in for Google Play services AppIndex; its api field AppIndexApi records nothing (view / viewEnd).
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class AppIndex {
    public static final AppIndex AppIndexApi = new AppIndex();

    public void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl, List<?> outLinks) {
    }

    public void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
    }
}
