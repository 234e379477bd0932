/*
 * Builds request URLs as one growing string. The constructor lays down the server base, the given
 * path and a query that starts with "?platform=" and carries locale, package and version. Each
 * with* call then appends one "&key=value" pair and returns the builder for chaining, and build
 * returns the result. Parameters appear in call order, and calling a method twice appends its key
 * twice. Only withPurchaseToken encodes its value; the others are inserted as given.
 */
package com.dorvavo.magclonerreader.request;

import android.content.Context;
import android.net.Uri;

import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.features.FeatureFlags;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.util.Locale;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class RequestUrlBuilder {

    /** The URL being built */
    private String url;

    // Same hosts as in RequestBase, and selectBaseUrl chooses among them the same way its
    // constructor does.
    private static final String productionUrl = "https://v6.api-primary.example";
    private static final String secondaryUrl = "https://v6.api-secondary.example";
    private static final String testingUrl = "http://staging-api.example";

    /** Start from the base URL, the given path and the common query params */
    public RequestUrlBuilder(Context context, String url){
        this.url = selectBaseUrl(context) + url;

        // The prefix opens the query with "?", so every later parameter can begin with "&".
        this.url += buildQueryPrefix(context);
    }

    /** Return the final compiled URL as a String */
    public String build(){
        return this.url;
    }

    /** Add a title e.g. "&title=2000" */
    public RequestUrlBuilder withTitle(String titleGuid){
        url += "&title=" + titleGuid;
        return this;
    }

    /** Add a title guid e.g. "&titleguid=2000" */
    public RequestUrlBuilder withTitleGuid(String titleGuid){
        url += "&titleguid=" + titleGuid;
        return this;
    }

    /** Get the user guid from the saved session and apply it e.g. "&userguid=aljsdlfkjsdlfkj" */
    public RequestUrlBuilder withSessionUserGuid(Context context){
        // Reads the saved account on each call and dereferences it directly, so an account must
        // exist.
        url += "&userguid=" + AccountManager2.getAccountDetails(context).getUserId();
        return this;
    }

    /** Add the user guid e.g. "&userguid=aljsdlfkjsdlfkj" */
    public RequestUrlBuilder withUserGuid(String userGuid){
        url += "&userguid=" + userGuid;
        return this;
    }

    /** Add the store id e.g. "&storeid=1" */
    public RequestUrlBuilder withStoreIdFromContext(Context context){
        url += "&storeid=" + storeId(context);
        return this;
    }

    /** Add the store id e.g. "&storeid=1" */
    public RequestUrlBuilder withStoreId(int storeId){
        url += "&storeid=" + storeId;
        return this;
    }

    /** Add the issue id */
    public RequestUrlBuilder withIssueId(int issueId){
        url += "&issueid=" + issueId;
        return this;
    }

    /** Add the issue guid */
    public RequestUrlBuilder withIssueGuid(String issueGuid){
        url += "&issueguid=" + issueGuid;
        return this;
    }

    public RequestUrlBuilder withDays(int days){
        url += "&days=" + days;
        return this;
    }

    public RequestUrlBuilder withAmount(int amount){
        url += "&amount=" + amount;
        return this;
    }

    public RequestUrlBuilder withCustomBuild(boolean customBuild) {
        // Always adds removeOverlays=true along with the flag, e.g.
        // "&custombuild=false&removeOverlays=true".
        url += "&custombuild=" + customBuild + "&removeOverlays=true";
        return this;
    }

    public RequestUrlBuilder withAmazonId(Context context) {
        url += "&amazonid=" + AccountManager2.getAccountDetails(context).getUserGuid();
        return this;
    }
    public RequestUrlBuilder withPackageName(Context context) {
        url += "&packageName=" + context.getPackageName();
        return this;
    }

    public RequestUrlBuilder withPurchaseToken(String purchaseToken) {
        // Encoding stops an "&" or "=" inside the token from splitting the query.
        url += "&purchaseToken=" + Uri.encode(purchaseToken);
        return this;
    }
    public RequestUrlBuilder withSku(String sku) {
        url += "&sku=" + sku;
        return this;
    }
    public RequestUrlBuilder withFree(boolean free) {
        url += "&free=" + free;
        return this;
    }

    public RequestUrlBuilder withIssue(Issue issue) {
        // Writes the key as "issueId", while withIssueId writes "issueid".
        url += "&issueId=" + issue.getId();
        return this;
    }

    public RequestUrlBuilder withLoginStoreId(Context context) {
        url += "&loginstoreid=" + storeId(context);
        return this;
    }

    public RequestUrlBuilder withSubscriptionSku(String inAppPurchaseString) {
        url += "&subscriptionsku=" + inAppPurchaseString;
        return this;
    }

    public RequestUrlBuilder withParam(String s, String stringExtra) {
        // Neither the key nor the value is encoded.
        url += "&" + s + "=" + stringExtra;
        return this;
    }

    public RequestUrlBuilder withFlag(String launchCUC, boolean launchCucva) {
        // The boolean is written as "true" or "false".
        url += "&" + launchCUC + "=" + launchCucva;
        return this;
    }

    private String selectBaseUrl(Context context) {

        String baseUrl;

        // The feature flag takes precedence over device type. RequestBase.serverUrl then replaces
        // the host with the stub_server preference whenever that preference is set.
        if (FeatureFlags.isOptionFour()){
            baseUrl = testingUrl;
        } else {
            if (DeviceUtils.isTablet(context)){
                baseUrl = secondaryUrl;
            } else {
                baseUrl = productionUrl;
            }
        }
        return RequestBase.serverUrl(context, baseUrl);
    }

    private String buildQueryPrefix(Context context){
        return
            "?platform=" + platformName(context) +
            localeParams() +
            appSkuParam(context) +
            appVersionParam();
    }

    private String appSkuParam(Context context){
        return "&appsku=" + context.getPackageName();
    }

    private String appVersionParam(){
        // The version is fixed in code, not read from the package.
        return "&appversion=4.13.3";
    }

    private String platformName(Context context){
        // A null context gives an empty platform value. Otherwise the remote-enabled check comes
        // first, then the app kind, then whether the device is a tablet, giving one of five
        // strings.
        if (context == null){
            return "";
        } else if (AppHelper.isRemoteEnabled(context)) {
            return "AndroidMultiTitle";
        } else {
            if (AppHelper.isPocketmagsApp(context)){
                if (DeviceUtils.isTablet(context)){
                    return "androidkindlefirepocketmags";
                } else {
                    return "pocketmagsandroid";
                }
            } else {
                if (DeviceUtils.isTablet(context)) {
                    return "amazon";
                } else {
                    return "android";
                }
            }
        }
    }

    private String localeParams() {
        String country = Locale.getDefault().getCountry();
        String language = Locale.getDefault().getLanguage();
        // Values come from the default locale at build time, e.g.
        // "&countrycode=GB&languagecode=en".
        return "&countrycode=" + country + "&languagecode=" + language;
    }

    private int storeId(Context context){
        //TODO: hard coded!
        if (context != null && AppHelper.isSpecialBuild(context)) {
            return 3;
        } else {
            return 1;
        }

    }

}
