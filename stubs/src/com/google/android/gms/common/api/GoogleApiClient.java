// Stand-in for Google Play services GoogleApiClient; the code only passes it along.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
