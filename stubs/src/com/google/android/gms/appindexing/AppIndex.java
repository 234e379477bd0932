// Stand-in for Google Play services AppIndex; its api field c records nothing (a = view / viewEnd).
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class AppIndex {
    public static final AppIndex c = new AppIndex();

    public void a(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl, List<?> outLinks) {
    }

    public void a(GoogleApiClient client, Activity activity, Uri appUri) {
    }
}
