/*
 * Builds request URLs for store browsing, account sign-in and registration, purchases, points,
 * gift codes and issue notifications, then hands each URL to the request helpers inherited from
 * RequestBase along with the response class to parse into and the caller's Volley listeners. URLs
 * are made either by concatenating baseUrl, a path constant and query parameters, or with
 * RequestUrlBuilder. Most user-scoped calls first read AccountManager2.getAccountDetails and stop
 * early when it is null. A single shared instance comes from getInstance, so all callers feed the
 * same inherited request queue. Two methods, sendReferralLink and checkServer, build their Volley
 * request objects directly instead of going through executeRequest.
 */
package com.dorvavo.magclonerbase.api;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.responses.SubscriptionListResponse;
import com.dorvavo.magclonerbase.responses.SubscriptionResponse;
import com.dorvavo.magclonerreader.datamodel.GetSubscriptions;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetIssueMagazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPMPointsData;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetPromotions;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetRecommendedTitles;
import com.dorvavo.magclonerreader.datamodel.pocketmags.GetStoreCategories;
import com.dorvavo.magclonerreader.datamodel.post.ReferralData;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.datamodel.v5.GetMagazines;
import com.dorvavo.magclonerreader.datamodel.v5.GetMultiTitle;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.datamodel.v5.GetPublisherTitles;
import com.dorvavo.magclonerreader.datamodel.v5.PurchaseIssueResponse;
import com.dorvavo.magclonerreader.request.RequestBase;
import com.dorvavo.magclonerreader.request.RequestUrlBuilder;
import com.dorvavo.magclonerreader.loaders.volley.ContentRequest;
import com.dorvavo.magclonerreader.loaders.volley.PostJsonRequest;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.account.AccountManager2.AccountDetails;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Store, account, purchase and notification requests against the magazine server.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MagazineStoreApi extends RequestBase {

    // Each of these purchase paths ends in "?userGuid=", so the caller must append the user id
    // right after the constant, and every later parameter has to start with "&".
    private final static String PATH_FREE_APPLE_PURCHASE = "/Purchase/CreateFreeAppleUserPurchase?userGuid=";
    private final static String PATH_ISSUE_PURCHASE = "/AndroidPurchase/IssuePurchase?userGuid=";
    private static final String PATH_CREATE_AUTO_RENEWABLE_SUBSCRIPTION = "/createsubscription/CreateAndroidAutoRenewableSubscription2?userGuid=";
    private final static String PATH_CREATE_CREDIT_BASE_SUBSCRIPTION = "/androidpurchase/CreateAndroidCreditBaseSubscription?userGuid=";

    // These paths carry no query string and are only passed to RequestUrlBuilder, which adds all
    // of their parameters. The variants ending in "pm" are picked when AppHelper.isPocketmagsApp
    // is true.
    private final static String PATH_AMAZON_ISSUE_PURCHASE = "/amazonpurchase/issuepurchase";
    private final static String PATH_AMAZON_ISSUE_PURCHASE_PM = "/amazonpurchase/issuepurchasepm";
    private final static String PATH_AMAZON_CREATE_SUBSCRIPTION = "/amazonpurchase/createsubscription";
    private final static String PATH_AMAZON_CREATE_SUBSCRIPTION_PM = "/amazonpurchase/createsubscriptionpm";

    // These have no query string of their own; fetchPublisherTitles and fetchPrintSubscriptions
    // add the title guid through RequestUrlBuilder.
    private static final String PATH_PUBLISHER_TITLES = "/GetPublisherInfo/GetPublisherTitlesInfo";
    private static final String PATH_PRINT_SUBSCRIPTION_INFO = "/getsubscriptioninfo/getprintsubscriptioninfo";

    // Each of these browse paths ends in a "storeid=" key with no value. The calling method
    // appends the value, which comes from getStoreId, resolveStoreId, a caller argument, or a
    // fixed literal, depending on the method.
    private final static String PATH_CATEGORIES = "/getcategories/getcategories?storeid=";
    private final static String PATH_TITLES_FOR_SUBCATEGORY = "/gettitlesforsubcategory/gettitlesforsubcategory?storeid=";
    private final static String PATH_TOP_CATEGORY_ISSUES = "/getcategories/GetTopCategoryIssuesPaged?storeid=";
    private final static String PATH_LATEST_CATEGORY_ISSUES = "/GetCategories/GetLatestCategoryIssuesPaged?StoreId=";
    private final static String PATH_TOP_SUBSCRIPTIONS = "/GetTopsubscriptions/GetTopsubscriptions?storeid=";
    private static final String PATH_FEATURED_ISSUES = "/GetIssues/GetFeaturedIssues?storeid=";
    private static final String PATH_SEARCH = "/search/searchV2?storeid=";
    // These paths carry no query string and are completed by RequestUrlBuilder or by parameters
    // appended in the calling method.
    private static final String PATH_SEARCH_SUGGESTIONS = "/search/suggestions";
    private static final String PATH_PM_PROMOTIONS = "/getpmpromotions/getpmpromotions?storeid=";
    private static final String PATH_CROSS_PROMOTIONS = "/GetCrossPromotions/GetRandomTitlesFromTitleSubCategory?storeid=";
    private static final String PATH_LATEST_EPUB_ISSUES = "/getissues/getlatestepubissues";
    private static final String PATH_LATEST_CUSTOM_ISSUES = "/getissues/getlatestcustomissues";
    private static final String PATH_ALL_USER_TITLES = "/getallusertitles/getallusertitles?storeid=";
    private static final String PATH_USER_LATEST_ISSUES = "/GetLatestIssues/GetUserLatestIssues";
    private static final String PATH_RECOMMENDED_TITLES = "/GetIssues/GetRecommendedUserTitles?storeid=";
    private static final String PATH_USER_POINT_BALANCE = "/Points/GetUserPointBalance?userGuid=";
    private static final String PATH_USER_PENDING_POINTS = "/Points/GetUserPendingPoints?userGuid=";
    private static final String PATH_REGISTRATION_COMPLIMENTARY_ISSUES = "/GetComplimentaryIssues/GetRegistrationComplimentaryIssues?storeid=";

    // These paths end in "storeid=", and checkIsUser and useGiftCode append getStoreId right after
    // them. PATH_SEND_REFERRAL_LINK has no query because its data goes in a POST body.
    private static final String PATH_IS_AN_USER = "/login/IsAnUser?storeid=";
    private static final String PATH_USE_GIFT_CODE = "/Gifts/UseGiftCode?storeid=";
    private static final String PATH_USE_GIFT_CODE_PM = "/Gifts/UseGiftCodePM?storeid=";
    private static final String PATH_SEND_REFERRAL_LINK = "/Android/SendReferralLink";

    // This mixed group is used by the methods in the OTHER section and by fetchSubscriptions.
    // PATH_MISSING_IN_APP ends in "appname=" and expects the encoded app name next.
    private static final String PATH_CHECK_SERVER = "/CheckServer/CheckServer";
    private static final String PATH_TITLES_FOR_STORE_ID = "/GetTitlesForStoreId/GetTitlesForStoreId";
    private static final String PATH_PASSWORD_RECOVERY = "/login/passwordrecovery";
    private static final String PATH_SUBSCRIPTION_INFO = "/GetSubscriptionInfo/GetSubscriptionInfo";
    private static final String PATH_MISSING_IN_APP = "/amazon/missinginapp?appname=";

    // Each sign-in and registration path ends in "loginstoreid=" or "storeid=" (or "userGuid=" for
    // the opt-in path), so the value from getStoreId or the user id must come directly after the
    // constant.
    private static final String PATH_ANDROID_ID_SIGN_IN = "/Android/AndroidIdSignIn?loginstoreid=";
    private static final String PATH_REGISTER_ANON_ANDROID = "/android/RegisterAnonAndroidUser?loginstoreid=";
    private static final String PATH_ANDROID_LINK_ACCOUNTS = "/android/androidLinkAccounts?loginstoreid=";
    private static final String PATH_ANDROID_REGISTER = "/Android/AndroidRegister?loginstoreid=";
    private static final String PATH_USER_OPT_IN_ANDROID = "/UserOptIn/UserOptInAndroid?userGuid=";
    private static final String PATH_AMAZON_ID_SIGN_IN = "/Amazon/AmazonIdSignIn?loginstoreid=";
    private static final String PATH_AMAZON_REGISTER = "/Amazon/AmazonRegister?loginstoreid=";
    private static final String PATH_AMAZON_LINK_ACCOUNTS = "/Amazon/AmazonLinkAccounts?loginstoreid=";
    private static final String PATH_REGISTER_ANON_AMAZON = "/amazon/RegisterAnonAmazonUser?loginstoreid=";
    private static final String PATH_LOGIN_PM_ANDROID = "/Login/LoginPmAndroid?storeid=";
    private static final String PATH_LOGIN_PROOFING_APP = "/Login/LoginProofingApp?storeid=";
    private static final String PATH_UNLINK_ACCOUNT = "/android/unlinkaccount?loginstoreid=";

    // These are read-only notification lookups. RequestUrlBuilder adds the session user guid and,
    // for the single-title call, the title guid.
    private final static String PATH_GET_USER_ISSUE_NOTIFICATION = "/useroptin/getuserissuenotification";
    private final static String PATH_GET_ALL_USER_ISSUE_NOTIFICATIONS = "/useroptin/getalluserissuenotifications";

    // This path writes the per-title notification flag and is completed by setIssueNotification
    // through RequestUrlBuilder.
    private final static String PATH_SET_USER_ISSUE_NOTIFICATION = "/useroptin/setuserissuenotification";


    // Like the other purchase paths, it ends in "userGuid=", and purchaseWithCredit appends the id
    // and then "&issueId=".
    private static final String PATH_SUBSCRIPTION_CREDIT_PURCHASE = "/SubscriptionCreditPurchase/SubscriptionCreditPurchase?userGuid=";

    // Holds the lazily created shared instance. It stays null until the first getInstance call.
    private static MagazineStoreApi INSTANCE = null;

    // The first call stores an instance built from the application context, so no Activity is
    // held. Later calls return that same object and ignore the context they are given.
    public static MagazineStoreApi getInstance(Context context) {
        if (INSTANCE == null) INSTANCE = new MagazineStoreApi(context.getApplicationContext());
        return INSTANCE;
    }

    // This constructor is protected so that code goes through getInstance, while a subclass can
    // still build its own. The context is handed straight to RequestBase.
    protected MagazineStoreApi(Context context) {
        super(context);
    }



    /*
    PUBLISHER INFO
     */

    public void fetchPublisherTitles(
            Context context,
            String titleGuid,
            Listener<GetPublisherTitles> responseListener,
            ErrorListener errorListener) {

        // The title guid is the only parameter here. The third executeRequest argument is fixed at
        // false, where methods such as fetchSubscriptions pass their caller's refresh flag.
        String url = new RequestUrlBuilder(context, PATH_PUBLISHER_TITLES)
                .withTitleGuid(titleGuid)
                .build();
        executeRequest(context, url, false, GetPublisherTitles.class, responseListener, errorListener, false);
    }

    public void fetchPrintSubscriptions(
            Context context,
            String titleGuid,
            Listener<GetPrintSubs> responseListener,
            ErrorListener errorListener) {

        // Same shape as fetchPublisherTitles, but it targets the print-subscription path and
        // parses into GetPrintSubs.
        String url = new RequestUrlBuilder(context, PATH_PRINT_SUBSCRIPTION_INFO)
                .withTitleGuid(titleGuid)
                .build();
        executeRequest(context, url, false, GetPrintSubs.class, responseListener, errorListener, false);
    }

    public void fetchSubscriptions(
            Context context,
            Magazine magazine,
            Listener<GetSubscriptions> responseListener,
            ErrorListener errorListener,
            boolean forceRefresh) {

        // Account details are read first because the URL needs the signed-in user's id.
        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);

        // If there is no account or no magazine, the method returns without calling either
        // listener, so the caller gets no callback at all in that case.
        if (accountDetails == null || magazine == null) {
            return;
        }
        // The builder adds the title guid, the store id taken from the context, and the user id,
        // in that order.
        String url = new RequestUrlBuilder(context, PATH_SUBSCRIPTION_INFO)
                .withTitleGuid(magazine.getTitleGuid())
                .withStoreIdFromContext(context)
                .withUserGuid(accountDetails.getUserId())
                .build();
        // The caller's forceRefresh is passed as the third argument, so this lookup can be forced
        // to bypass whatever caching that flag controls in RequestBase.
        executeRequest(context, url, forceRefresh, GetSubscriptions.class, responseListener, errorListener, true);
    }


    /*
    ACCOUNT / REGISTRATION / LOGIN
     */

    /**
     * Signs in with the device's Amazon id or Android id, depending on the device.
     */
    public void signInWithDeviceId(final Context context,
                                   Listener<GetLogin> responseListener,
                                   ErrorListener errorListener) {

        // A null context is reported by calling the error listener with a null error. This means
        // errorListener must be non-null, and its handler must accept a null argument.
        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        String url;

        // DeviceUtils.isTablet picks the branch. The true branch sends getAmazonId plus the app
        // package name, and the false branch sends getLoginToken as the androidid parameter.
        if (DeviceUtils.isTablet(context)) {
            url = baseUrl +
                    PATH_AMAZON_ID_SIGN_IN + getStoreId(context) +
                    "&amazonId=" + getAmazonId(context) +
                    "&appPackage=" + context.getPackageName();
        } else {
            url = baseUrl +
                    PATH_ANDROID_ID_SIGN_IN + getStoreId(context) +
                    "&androidid=" + getLoginToken(context);
        }

        // Like the other account and purchase calls, this passes shortRetryPolicy as an extra
        // argument, which the browse calls do not.
        executeRequest(context, url, true, GetLogin.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    // Registration here always uses the getLoginToken path with a fixed device=android value,
    // whatever DeviceUtils.isTablet would report.
    @SuppressWarnings("SameParameterValue")
    public void registerAnonAndroidUser(final Context context,
                                        Listener<GetLogin> responseListener,
                                        ErrorListener errorListener) {

        // A null context goes to the error listener with a null error, matching
        // signInWithDeviceId.
        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // The store id is appended right after "loginstoreid=", followed by the token and a fixed
        // device value.
        String url = baseUrl +
                PATH_REGISTER_ANON_ANDROID + getStoreId(context) +
                "&androidid=" + getLoginToken(context) +
                "&device=android";

        executeRequest(context, url, true, GetLogin.class,
                responseListener, errorListener, true, shortRetryPolicy);
    }

    // This links the current device identity to an email address. The identity is chosen by
    // DeviceUtils.isTablet in the same way as signInWithDeviceId.
    public void linkAccounts(final Context context,
                             String email,
                             Listener<BaseJsonResponse> responseListener,
                             ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        String url;
        // Only the email is passed through Uri.encode, for example "a b@c" becomes "a%20b%40c".
        // The ids and the package name are appended as they are.
        if (DeviceUtils.isTablet(context)) {
            url = baseUrl +
                    PATH_AMAZON_LINK_ACCOUNTS
                    + getStoreId(context)
                    + "&email=" + Uri.encode(email)
                    + "&amazonid=" + getAmazonId(context)
                    + "&apppackage=" + context.getPackageName();
        } else {
            url = baseUrl +
                    PATH_ANDROID_LINK_ACCOUNTS
                    + getStoreId(context)
                    + "&email=" + Uri.encode(email)
                    + "&androidid=" + getLoginToken(context);
        }
        // The response is parsed as a plain BaseJsonResponse and not as GetLogin, so the callback
        // receives only the generic result fields.
        executeRequest(context, url, true, BaseJsonResponse.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    // Collects the new account's fields and builds a registration URL for whichever device
    // identity DeviceUtils.isTablet selects.
    public void registerAccount(
            Context context,
            String firstName,
            String lastName,
            String email,
            String password,
            boolean optInMarketing,
            boolean optInThirdParty,
            Listener<BaseJsonResponse> responseListener,
            ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // All four text fields are encoded once, up front, so both branches below reuse the
        // encoded values.
        password = Uri.encode(password);
        firstName = Uri.encode(firstName);
        lastName = Uri.encode(lastName);
        email = Uri.encode(email);

        String url;

        // The result is kept in a local variable so the branch test is made only once, before
        // either identity is read.
        boolean isTablet = DeviceUtils.isTablet(context);
        if (isTablet) {
            // An empty Amazon id stops registration and reports a null error, so no request is
            // sent without a device identity.
            if (getAmazonId(context).equals("")) {
                errorListener.onErrorResponse(null);
                return;
            }

            // The booleans are appended through string concatenation, so they appear as "true" or
            // "false". For example, optInMarketing=true gives "&optIn=true", which differs from
            // the "1"/"0" form that sendOptIn uses.
            url = baseUrl +
                    PATH_AMAZON_REGISTER
                    + getStoreId(context)
                    + "&firstname=" + firstName
                    + "&lastname=" + lastName
                    + "&email=" + email
                    + "&password=" + password
                    + "&optIn=" + optInMarketing
                    + "&partnerOptIn=" + optInThirdParty
                    + "&amazonid=" + getAmazonId(context)
                    + "&apppackage=" + context.getPackageName();
        } else {
            // The same guard applies to the login token in the non-tablet branch.
            if (getLoginToken(context).equals("")) {
                errorListener.onErrorResponse(null);
                return;
            }
            // The key here is spelled "androidId", while the other Android paths in this class use
            // "androidid". Each key is written out separately per method.
            url = baseUrl +
                    PATH_ANDROID_REGISTER
                    + getStoreId(context)
                    + "&firstname=" + firstName
                    + "&lastname=" + lastName
                    + "&email=" + email
                    + "&password=" + password
                    + "&optIn=" + optInMarketing
                    + "&partnerOptIn=" + optInThirdParty
                    + "&androidId=" + getLoginToken(context);
        }
        executeRequest(context, url, true, BaseJsonResponse.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    // Registers an anonymous user keyed by getAmazonId. Unlike registerAccount, it does not check
    // for an empty id before sending.
    public void registerAnonAmazonUser(
            Context context,
            Listener<BaseJsonResponse> responseListener,
            ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // The package name is read once and appended as appPackage after the fixed device=android
        // value.
        String packageName = context.getPackageName();
        String url = baseUrl +
                PATH_REGISTER_ANON_AMAZON
                + getStoreId(context) +
                "&amazonid=" + getAmazonId(context) +
                "&device=android&appPackage=" + packageName;
        executeRequest(context, url, true, BaseJsonResponse.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    // Sends the marketing and partner opt-in choices for a registration id. It passes null
    // listeners, so the caller gets no result or error callback.
    public void sendOptIn(
            Context context,
            String registrationId,
            boolean optInMarketing,
            boolean optInThirdParty) {

        // Every early exit in this method returns silently, because no listener exists to report
        // to.
        if (context == null) return;

        // The title guid comes from the app's string resource and not from a parameter, so it
        // identifies the app that is running.
        String titleGuid = context.getString(R.string.guid);
        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        // The request is skipped when there is no account or the user id is null or empty, because
        // the path needs a user id right after "userGuid=".
        if (accountDetails == null || accountDetails.getUserId() == null || accountDetails.getUserId().equals("")) return;

        // Unlike registerAccount, the booleans are sent as digits. For example,
        // optInMarketing=true and optInThirdParty=false give "&optin=1&partnerOptIn=0".
        String url = baseUrl +
                PATH_USER_OPT_IN_ANDROID + accountDetails.getUserId() +
                "&registrationId=" + registrationId +
                "&titleGuid=" + titleGuid +
                "&optin=" + (optInMarketing ? "1" : "0") +
                "&partnerOptIn=" + (optInThirdParty ? "1" : "0") +
                buildCommonParams(context);

        executeRequest(context, url, true, BaseJsonResponse.class, null, null, true);
    }

    // Logs in with an email and password, picking one of two login paths.
    public void login(
            Context context,
            String email, String password,
            Listener<GetLogin> responseListener,
            ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        String url;
        // The branch test is AppHelper.isTablet, not DeviceUtils.isTablet as in the registration
        // methods. The true branch uses the proofing-app path and also sends the resource title
        // guid.
        if (AppHelper.isTablet(context)) {
            url = baseUrl +
                    PATH_LOGIN_PROOFING_APP +
                    getStoreId(context) +
                    "&email=" + Uri.encode(email) +
                    "&password=" + Uri.encode(password) +
                    "&titleGuid=" + context.getString(R.string.guid) +
                    buildCommonParams(context);
        } else {
            // Both branches encode the email and password with Uri.encode, and they differ only in
            // the path and the extra titleGuid.
            url = baseUrl +
                    PATH_LOGIN_PM_ANDROID +
                    getStoreId(context) +
                    "&email=" + Uri.encode(email) +
                    "&password=" + Uri.encode(password) +
                    buildCommonParams(context);
        }

        // The parsed GetLogin is handed to responseListener. Nothing in this method stores the
        // account itself.
        executeRequest(context, url, true, GetLogin.class, responseListener, errorListener, true, shortRetryPolicy);
    }
    
    // Unlinking always uses the Android path with getLoginToken and has no branch on device type.
    public void unlinkAccount(
            Context context,
            Listener<GetLogin> responseListener,
            ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        String url = baseUrl +
                PATH_UNLINK_ACCOUNT +
                getStoreId(context) +
                "&androidid=" + getLoginToken(context);

        executeRequest(context, url, true, GetLogin.class, responseListener, errorListener, true, shortRetryPolicy);
    }


    /*
    ISSUE NOTIFICATIONS
     */
    public void fetchIssueNotification(
            final Context context,
            String titleGuid,
            Listener<SubscriptionResponse> responseListener,
            ErrorListener errorListener) {

        // The user id is taken by withSessionUserGuid from the context, not from AccountManager2,
        // and there is no null-context guard before the builder is created.
        String url = new RequestUrlBuilder(context, PATH_GET_USER_ISSUE_NOTIFICATION)
                .withSessionUserGuid(context)
                .withTitleGuid(titleGuid)
                .build();
        // The third argument is fixed at true for all three notification calls, so they behave the
        // same way with respect to whatever that flag controls.
        executeRequest(context, url, true, SubscriptionResponse.class, responseListener, errorListener, true);
    }

    public void fetchAllIssueNotifications(
            final Context context,
            Listener<SubscriptionListResponse> responseListener,
            ErrorListener errorListener) {

        // Same as fetchIssueNotification but without a title guid, and the result is parsed into a
        // SubscriptionListResponse.
        String url = new RequestUrlBuilder(context, PATH_GET_ALL_USER_ISSUE_NOTIFICATIONS)
                .withSessionUserGuid(context)
                .build();
        executeRequest(context, url, true, SubscriptionListResponse.class, responseListener, errorListener, true);
    }

    public void setIssueNotification(final Context context,
                                     String titleGuid,
                                     boolean notification,
                                     Listener<SubscriptionResponse> responseListener,
                                     ErrorListener errorListener) {

        // The boolean goes through withFlag under the key "notification". How it is written into
        // the URL is decided by RequestUrlBuilder.
        String url = new RequestUrlBuilder(context, PATH_SET_USER_ISSUE_NOTIFICATION)
                .withSessionUserGuid(context)
                .withTitleGuid(titleGuid)
                .withFlag("notification", notification)
                .build();
        executeRequest(context, url, true, SubscriptionResponse.class, responseListener, errorListener, true);
    }


    /*
    ISSUE PURCHASE
     */
    public void purchaseWithCredit(
            final Context context,
            int issueId,
            Listener<PurchaseIssueResponse> responseListener,
            ErrorListener errorListener) {

        // A missing account ends the call without invoking either listener. The same pattern is
        // used by the other purchase methods that read AccountDetails.
        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        // The user id is appended unchecked. A null id would appear in the URL as the text "null",
        // following Java string concatenation.
        String userGuid = accountDetails.getUserId();

        // The issue id is an int, so it needs no encoding. buildCommonParams supplies the shared
        // trailing parameters.
        String url = baseUrl +
                PATH_SUBSCRIPTION_CREDIT_PURCHASE + userGuid +
                "&issueId=" + issueId +
                buildCommonParams(context);

        executeRequest(context, url, true, PurchaseIssueResponse.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    @SuppressWarnings({"SameParameterValue", "unused"})
    public void purchaseFreeAppleIssue(final Context context,
                                       int issueId,
                                       Listener<PurchaseIssueResponse> responseListener,
                                       ErrorListener errorListener) {

        // Same flow as purchaseWithCredit against the free-purchase path. Only the path constant
        // differs.
        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        String url = baseUrl +
                PATH_FREE_APPLE_PURCHASE + userGuid +
                "&issueId=" + issueId +
                buildCommonParams(context);

        executeRequest(context, url, true, PurchaseIssueResponse.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    // Sends the store's purchase JSON and its signature so the server can record an issue purchase
    // for this user.
    public void purchaseGoogleIssue(final Context context,
                                    String purchaseData,
                                    String dataSignature,
                                    Listener<PurchaseIssueResponse> responseListener,
                                    ErrorListener errorListener) {

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // The purchase data and signature are encoded because raw JSON holds characters such as
        // braces, quotes and spaces that are not allowed in a query. storeid comes after them
        // because the path already used "?" for userGuid.
        String url = baseUrl +
                PATH_ISSUE_PURCHASE + userGuid +
                "&jsonData=" + Uri.encode(purchaseData) +
                "&signature=" + Uri.encode(dataSignature) +
                "&storeid=" + getStoreId(context) +
                buildCommonParams(context);

        executeRequest(context, url, true, PurchaseIssueResponse.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    // Records an auto-renewing subscription. The parameters are sent under different key names, as
    // the URL below shows.
    public void createAutoRenewableSubscription(final Context context,
                                                String guid,
                                                String purchaseData,
                                                String dataSignature,
                                                String productID,
                                                String orderID,
                                                Listener<BaseJsonResponse> responseListener,
                                                ErrorListener errorListener) {

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // The mapping is guid to titleSubscriptionId, purchaseData to transactionid, dataSignature
        // to subToken, productID to packagename, and orderID to subname. Only the two middle
        // values are encoded.
        String url = baseUrl +
                PATH_CREATE_AUTO_RENEWABLE_SUBSCRIPTION + userGuid +
                "&titleSubscriptionId=" + guid +
                "&storeid=" + getStoreId(context) +
                "&platform=" + getPlatform(context) +
                "&transactionid=" + Uri.encode(purchaseData) +
                "&subToken=" + Uri.encode(dataSignature) +
                "&packagename=" + productID +
                "&subname=" + orderID +
                getLocaleParams();

        executeRequest(context, url, true, BaseJsonResponse.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    // Records a credit-based subscription. Here the guid is sent as titleGuid and a separate int
    // titleSubscriptionId is passed.
    @SuppressWarnings("SameParameterValue")
    public void createCreditSubscription(final Context context,
                                         String guid,
                                         int titleSubscriptionId,
                                         String purchaseData,
                                         String dataSignature,
                                         Listener<BaseJsonResponse> responseListener,
                                         ErrorListener errorListener) {

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // The purchase data and signature are encoded for the same reason as in
        // purchaseGoogleIssue. The locale parameters come before the common parameters.
        String url = baseUrl +
                PATH_CREATE_CREDIT_BASE_SUBSCRIPTION + userGuid +
                "&titleGuid=" + guid +
                "&titleSubscriptionId=" + titleSubscriptionId +
                "&jsonData=" + Uri.encode(purchaseData) +
                "&signature=" + Uri.encode(dataSignature) +
                "&storeid=" + getStoreId(context) +
                getLocaleParams() +
                buildCommonParams(context);

        executeRequest(context, url, true, BaseJsonResponse.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    // Reports an issue purchase made with getAmazonId, building the URL through RequestUrlBuilder.
    public void purchaseAmazonIssue(final Context context,
                                    Issue issue,
                                    String purchaseToken,
                                    boolean autoDownload,
                                    Listener<PurchaseIssueResponse> responseListener,
                                    ErrorListener errorListener) {

        // Both guards report a null error to the error listener, so a missing context or an empty
        // Amazon id still produces a callback.
        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        if (getAmazonId(context).equals("")) {
            errorListener.onErrorResponse(null);
            return;
        }

        String url;

        // AppHelper.isPocketmagsApp chooses the "pm" path, which sends the whole Issue through
        // withIssue. The other branch sends only issue.getAmazonSku through withSku.
        if (AppHelper.isPocketmagsApp(context)) {
            url = new RequestUrlBuilder(context, PATH_AMAZON_ISSUE_PURCHASE_PM)
                    .withStoreIdFromContext(context)
                    .withLoginStoreId(context)
                    .withAmazonId(context)
                    .withPurchaseToken(purchaseToken)
                    .withPackageName(context)
                    .withIssue(issue)
                    .withFree(autoDownload)
                    .build();
        } else {
            // The issue must be non-null here, because getAmazonSku is called on it directly. The
            // autoDownload value reaches the server through withFree.
            url = new RequestUrlBuilder(context, PATH_AMAZON_ISSUE_PURCHASE)
                    .withStoreIdFromContext(context)
                    .withLoginStoreId(context)
                    .withAmazonId(context)
                    .withPurchaseToken(purchaseToken)
                    .withPackageName(context)
                    .withSku(issue.getAmazonSku())
                    .withFree(autoDownload)
                    .build();
        }

        executeRequest(context, url, true, PurchaseIssueResponse.class, responseListener, errorListener, true, shortRetryPolicy);
    }

    // Reports a subscription purchase made with getAmazonId, with the same guards as
    // purchaseAmazonIssue.
    public void purchaseAmazonSubscription(final Context context,
                                           String subscriptionSku,
                                           String purchaseToken,
                                           Listener<BaseJsonResponse> responseListener,
                                           ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        if (getAmazonId(context).equals("")) {
            errorListener.onErrorResponse(null);
            return;
        }

        String url;

        // Only the "pm" branch sends subscriptionSku. The other branch builds its URL without it,
        // so the value is unused on that path.
        if (AppHelper.isPocketmagsApp(context)) {
            url = new RequestUrlBuilder(context, PATH_AMAZON_CREATE_SUBSCRIPTION_PM)
                    .withStoreIdFromContext(context).withLoginStoreId(context)
                    .withAmazonId(context)
                    .withPurchaseToken(purchaseToken)
                    .withPackageName(context)
                    .withSubscriptionSku(subscriptionSku)
                    .build();
        } else {
            url = new RequestUrlBuilder(context, PATH_AMAZON_CREATE_SUBSCRIPTION)
                    .withStoreIdFromContext(context)
                    .withLoginStoreId(context)
                    .withAmazonId(context)
                    .withPurchaseToken(purchaseToken)
                    .withPackageName(context)
                    .build();
        }

        executeRequest(context, url, true, BaseJsonResponse.class, responseListener, errorListener, true, shortRetryPolicy);

    }

    // Reports in-app product ids the app could not find. It is fire-and-forget, with null
    // listeners.
    public void reportMissingInAppProducts(final Context context,
                                           String appName,
                                           String bodyString) {

        String url;
        // URLEncoder form-encodes the values, so a space becomes "+" rather than "%20" as
        // Uri.encode would produce. UTF-8 is a charset every Java platform must support, so the
        // catch block does not run in practice.
        try {
            url = baseUrl +
                    PATH_MISSING_IN_APP +
                    URLEncoder.encode(appName, "UTF-8") +
                    "&missingiaps=" +
                    URLEncoder.encode(bodyString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        // Because the request has no listeners, its outcome is not reported anywhere in this
        // class.
        executeRequest(context, url, true, BaseJsonResponse.class, null, null, false);
    }


    /*
    MAGAZINES & ISSUES
     */

    public void fetchStoreCategories(final Context context,
                                     Listener<GetStoreCategories> responseListener,
                                     ErrorListener errorListener,
                                     boolean ignoreCache) {

        // Like the other browse calls, a null context goes to the error listener. The caller's
        // ignoreCache is passed as the third executeRequest argument.
        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        String url = baseUrl + PATH_CATEGORIES +
                getStoreId(context) +
                buildCommonParams(context);

        executeRequest(context, url, ignoreCache, GetStoreCategories.class, responseListener, errorListener, false);
    }

    public void fetchSubCategoryTitles(final Context context,
                                       int subCatID,
                                       Listener<GetMagazines> responseListener,
                                       ErrorListener errorListener,
                                       boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // The store id here is the literal 12 and not getStoreId. The sub-category id follows as a
        // separate parameter.
        String url = baseUrl + PATH_TITLES_FOR_SUBCATEGORY +
                12 + "&subcategoryid=" + subCatID +
                buildCommonParams(context);

        executeRequest(context, url, ignoreCache, GetMagazines.class, responseListener, errorListener, false);
    }

    public void fetchCrossPromotions(final Context context,
                                     Magazine magazine,
                                     Listener<GetMagazines> responseListener,
                                     ErrorListener errorListener,
                                     boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // The store id is the literal 12 and the amount is fixed at 30. The magazine must be
        // non-null because its title guid is read without a check.
        String url = baseUrl + PATH_CROSS_PROMOTIONS +
                12 + "&titleGuid=" + magazine.getTitleGuid() +
                "&amount=" + 30 +
                buildCommonParams(context);

        executeRequest(context, url, ignoreCache, GetMagazines.class, responseListener, errorListener, false);
    }

    public void fetchTopCategoryIssues(final Context context, int categoryID, int page, int storeId,
                                       int amount,
                                       Listener<GetIssueMagazine> responseListener,
                                       ErrorListener errorListener,
                                       boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // A missing account returns without calling either listener, unlike the null-context case
        // just above it.
        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // The caller supplies the store id, page, amount and category, while days is fixed at 7.
        // For example, storeId=5, amount=20 and page=2 produce
        // "?storeid=5&days=7&amount=20&userGuid=…&page=2&categoryid=…".
        String url = baseUrl +
                PATH_TOP_CATEGORY_ISSUES +
                storeId +
                "&days=7" +
                "&amount=" + amount +
                "&userGuid=" + userGuid +
                "&page=" + page
                + "&categoryid=" + categoryID
                + buildCommonParams(context);

        executeRequest(context, url, ignoreCache, GetIssueMagazine.class, responseListener, errorListener, false);
    }

    public void fetchLatestCategoryIssues(final Context context,
                                          int categoryID, int page, int amount,
                                          Listener<GetIssueMagazine> responseListener,
                                          ErrorListener errorListener,
                                          boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // Unlike fetchTopCategoryIssues, the store id is the fixed literal 11 rather than a
        // parameter, so callers cannot choose it.
        String url = baseUrl + PATH_LATEST_CATEGORY_ISSUES +
                11 + "&days=7" +
                "&amount=" + amount +
                "&userGuid=" + userGuid +
                "&page=" + page + "&categoryid=" + categoryID +
                buildCommonParams(context);
        executeRequest(context, url, ignoreCache, GetIssueMagazine.class, responseListener, errorListener, false);
    }

    public void fetchTopSubscriptions(final Context context,
                                      Listener<GetMagazines> responseListener,
                                      ErrorListener errorListener,
                                      boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // showAutoRenewables is the negation of AppHelper.isPocketmagsPackage. For example, when
        // that check returns true, the URL carries "showAutoRenewables=false". The store id is the
        // literal 11 and the amount is 30.
        String url = baseUrl + PATH_TOP_SUBSCRIPTIONS +
                11
                + "&days=7"
                + "&amount=30" + "&"
                + "&showAutoRenewables=" + !AppHelper.isPocketmagsPackage(context)
                + buildCommonParams(context);
        executeRequest(context, url, ignoreCache, GetMagazines.class, responseListener, errorListener, false);
    }

    public void fetchFeaturedIssues(final Context context,
                                    Listener<GetIssueMagazine> responseListener,
                                    ErrorListener errorListener,
                                    boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // Featured issues use the literal store id 11 and a fixed seven-day window, and the user
        // id is included.
        String url = baseUrl + PATH_FEATURED_ISSUES +
                11 +
                "&userGuid=" + userGuid +
                "&days=7" +
                buildCommonParams(context);

        executeRequest(context, url, ignoreCache, GetIssueMagazine.class, responseListener, errorListener, false);
    }

    public void fetchPromotions(final Context context,
                                Listener<GetPromotions> responseListener,
                                ErrorListener errorListener,
                                boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // Uses getStoreId together with the same showAutoRenewables rule as fetchTopSubscriptions,
        // negating AppHelper.isPocketmagsPackage.
        String url = baseUrl + PATH_PM_PROMOTIONS +
                getStoreId(context) +
                "&userGuid=" + userGuid +
                "&showAutoRenewables=" + !AppHelper.isPocketmagsPackage(context) +
                buildCommonParams(context);

        executeRequest(context, url, ignoreCache, GetPromotions.class, responseListener, errorListener, false);
    }

    public void fetchAllUserTitles(final Context context,
                                   Listener<GetMagazines> responseListener,
                                   ErrorListener errorListener,
                                   boolean ignoreCache) {
        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // The store id comes from resolveStoreId applied to getStoreId, so the value sent may
        // differ from the raw id read from the context.
        String url = baseUrl + PATH_ALL_USER_TITLES + resolveStoreId(context, getStoreId(context)) +
                "&userGuid=" + userGuid +
                buildCommonParams(context);

        executeRequest(context, url, ignoreCache, GetMagazines.class, responseListener, errorListener, false);
    }

    public void searchTitles(final Context context,
                             String query,
                             Listener<GetMagazines> responseListener,
                             ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
        }

        // The lookup needs an account. Without one, it returns before building the URL and calls
        // no listener.
        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // resolveStoreId is given the literal 14. The query text is encoded with Uri.encode, and
        // the cache flag is fixed at true.
        String url = baseUrl + PATH_SEARCH + resolveStoreId(context, 14)
                + "&searchText=" + Uri.encode(query)
                + "&userGuid=" + userGuid
                + buildCommonParams(context);
        executeRequest(context, url, true, GetMagazines.class, responseListener, errorListener, false);
    }

    public void fetchSearchSuggestions(final Context context,
                                       String searchText,
                                       Listener<GetMagazines> responseListener,
                                       ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // The search text is passed to withParam already percent-encoded. The store id comes from
        // resolveStoreId with the literal 14.
        String url = new RequestUrlBuilder(context, PATH_SEARCH_SUGGESTIONS)
                .withStoreId(resolveStoreId(context, 14))
                .withUserGuid(userGuid)
                .withParam("searchtext", Uri.encode(searchText))
                .build();
        executeRequest(context, url, true, GetMagazines.class, responseListener, errorListener, false);
    }

    public void fetchUserLatestIssues(Context context,
                                      Listener<GetIssueMagazine> responseListener,
                                      ErrorListener errorListener,
                                      boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // The days and amount are fixed at 7 and 30, and the store id goes through resolveStoreId
        // in the same way as fetchAllUserTitles.
        String url = new RequestUrlBuilder(context, PATH_USER_LATEST_ISSUES)
                .withStoreId(resolveStoreId(context, getStoreId(context)))
                .withDays(7)
                .withAmount(30)
                .withUserGuid(userGuid)
                .build();
        executeRequest(context, url, ignoreCache, GetIssueMagazine.class, responseListener, errorListener, true);
    }

    public void fetchRecommendedTitles(Context context,
                                       Listener<GetRecommendedTitles> responseListener,
                                       ErrorListener errorListener,
                                       boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // Two store values are sent: getStoreId as storeid and the literal 11 as filteredStoreId.
        // The amount is fixed at 30.
        String url = baseUrl + PATH_RECOMMENDED_TITLES
                + getStoreId(context)
                + "&filteredStoreId=" + 11
                + "&userGuid=" + userGuid
                + "&amount=" + 30
                + buildCommonParams(context);
        executeRequest(context, url, ignoreCache, GetRecommendedTitles.class, responseListener, errorListener, false);
    }


    /*
    POINTS
     */
    public void fetchPointsData(Context context,
                                Listener<GetPMPointsData> responseListener,
                                ErrorListener errorListener,
                                boolean moreInfo) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        String url;
        // The moreInfo flag picks the path. True asks for pending points and false asks for the
        // balance, and both URLs have the same shape and parse into GetPMPointsData.
        if (moreInfo) {
            url = baseUrl + PATH_USER_PENDING_POINTS
                    + userGuid
                    + buildCommonParams(context);
        } else {
            url = baseUrl + PATH_USER_POINT_BALANCE
                    + userGuid
                    + buildCommonParams(context);
        }

        executeRequest(context, url, true, GetPMPointsData.class, responseListener, errorListener, false);
    }

    public void fetchComplimentaryIssues(Context context, Listener<GetIssueMagazine> responseListener, ErrorListener errorListener) {
        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // Complimentary issues are looked up by getStoreId and the user id. The cache flag is
        // fixed at true, so the caller cannot change it.
        String url = baseUrl + PATH_REGISTRATION_COMPLIMENTARY_ISSUES
                + getStoreId(context)
                + "&userGuid=" + userGuid
                + buildCommonParams(context);
        executeRequest(context, url, true, GetIssueMagazine.class, responseListener, errorListener, false);
    }

    public void fetchLatestEpubIssues(final Context context, int days, int amount,
                                      Listener<GetIssueMagazine> responseListener,
                                      ErrorListener errorListener,
                                      boolean ignoreCache) {
        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // The store id is the literal 11, while the caller chooses the days and amount.
        // fetchLatestCustomIssues matches this except for its path.
        String url = new RequestUrlBuilder(context, PATH_LATEST_EPUB_ISSUES)
                .withStoreId(11)
                .withDays(days)
                .withAmount(amount)
                .withUserGuid(userGuid)
                .build();
        executeRequest(context, url, ignoreCache, GetIssueMagazine.class, responseListener, errorListener, false);
    }

    public void fetchLatestCustomIssues(final Context context, int days, int amount,
                                        Listener<GetIssueMagazine> responseListener,
                                        ErrorListener errorListener,
                                        boolean ignoreCache) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) return;
        String userGuid = accountDetails.getUserId();

        // This mirrors fetchLatestEpubIssues, including the fixed store id 11 and the account
        // requirement.
        String url = new RequestUrlBuilder(context, PATH_LATEST_CUSTOM_ISSUES)
                .withStoreId(11)
                .withDays(days)
                .withAmount(amount)
                .withUserGuid(userGuid)
                .build();
        executeRequest(context, url, ignoreCache, GetIssueMagazine.class, responseListener, errorListener, false);
    }

    /*
    GIFT CODE AND REFERRALS
     */

    public void checkIsUser(
            Context context,
            String email,
            Listener<BaseJsonResponse> responseListener,
            ErrorListener errorListener) {

        // Checks whether an email belongs to a user. It needs only a context and no signed-in
        // account.
        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // The email is encoded. The response is a plain BaseJsonResponse, so the caller has to
        // read the answer from its generic fields.
        String url = baseUrl + PATH_IS_AN_USER + getStoreId(context)
                + "&email=" + Uri.encode(email);
        executeRequest(context, url, true, BaseJsonResponse.class, responseListener, errorListener, true);
    }

    public void useGiftCode(final Context context, String giftCode, Magazine magazine,
                            Listener<BaseJsonResponse> responseListener,
                            ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // Unlike most methods here, a missing account calls the error listener with a null error
        // instead of returning silently.
        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);
        if (accountDetails == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        String url;
        // AppHelper.isPocketmagsApp picks between two gift-code paths that take identical
        // parameters. The magazine must be non-null because its title guid is read directly.
        if (AppHelper.isPocketmagsApp(context)) {
            url = baseUrl + PATH_USE_GIFT_CODE_PM + getStoreId(context) +
                    "&userGuid=" + accountDetails.getUserId() +
                    "&titleGuid=" + magazine.getTitleGuid() +
                    "&giftcode=" + Uri.encode(giftCode) +
                    buildCommonParams(context);
        } else {
            url = baseUrl + PATH_USE_GIFT_CODE + getStoreId(context) +
                    "&userGuid=" + accountDetails.getUserId() +
                    "&titleGuid=" + magazine.getTitleGuid() +
                    "&giftcode=" + Uri.encode(giftCode) +
                    buildCommonParams(context);
        }
        // Only the gift code is encoded. The user and title guids are appended as they are.
        executeRequest(context, url, true, BaseJsonResponse.class, responseListener, errorListener, true);
    }

    public void sendReferralLink(final Context context, String titleGuid, String email,
                                 Listener<BaseJsonResponse> responseListener,
                                 ErrorListener errorListener) {


        // A missing account returns silently. There is no null-context guard before the account is
        // read.
        AccountDetails accountDetails = AccountManager2.getAccountDetails(context);

        if (accountDetails == null) return;

        // The user id, title guid and email go into a ReferralData body rather than the URL, so
        // they are not percent-encoded here.
        ReferralData referralData = new ReferralData(
                accountDetails.getUserId(),
                titleGuid,
                email);

        String url = baseUrl + PATH_SEND_REFERRAL_LINK;
        // This bypasses executeRequest and queues a PostJsonRequest directly, so the inherited
        // shortRetryPolicy and the other executeRequest arguments do not apply.
        PostJsonRequest request = new PostJsonRequest(
                url,
                BaseJsonResponse.class,
                referralData,
                responseListener,
                errorListener);
        requestQueue.add(request);
    }


    /*
    OTHER
     */

    public void fetchMultiTitles(
            final Context context,
            Listener<GetMultiTitle> responseListener,
            ErrorListener errorListener) {

        // The store id goes through resolveStoreId. The third argument is fixed at false, and no
        // account is needed.
        String url = new RequestUrlBuilder(context, PATH_TITLES_FOR_STORE_ID)
                .withStoreId(resolveStoreId(context, getStoreId(context)))
                .build();
        executeRequest(context, url, false, GetMultiTitle.class, responseListener, errorListener, false);
    }

    public void checkServer(final Context context,
                            Listener<BaseJsonResponse> responseListener,
                            ErrorListener errorListener) {

        if (context == null) {
            errorListener.onErrorResponse(null);
            return;
        }

        // The bare check path is used with no query parameters at all.
        String url = baseUrl + PATH_CHECK_SERVER;
        // The request is built directly as a ContentRequest with null as its third argument, and
        // the context and true are passed last. It is then added straight to the shared queue
        // rather than going through executeRequest.
        ContentRequest<BaseJsonResponse> request = new ContentRequest<>(
                url,
                BaseJsonResponse.class,
                null,
                responseListener,
                errorListener,
                context,
                true);
        requestQueue.add(request);
    }

    public void requestPasswordRecovery(
            Context context,
            String accountName) {

        // Password recovery sends only the store id and the encoded address. It is
        // fire-and-forget, with null listeners, so the caller learns nothing about the result.
        String url = new RequestUrlBuilder(context, PATH_PASSWORD_RECOVERY)
                .withStoreId(getStoreId(context))
                .withParam("email", Uri.encode(accountName))
                .build();
        executeRequest(context, url, false, BaseJsonResponse.class, null, null, false);
    }

}
