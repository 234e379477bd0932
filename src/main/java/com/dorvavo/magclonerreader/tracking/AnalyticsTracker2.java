/*
 * Records app usage events by queueing them on an AnalyticsReporter built from the given Context,
 * through one shared instance created on the first getInstance call. Each queued event carries the
 * current timestamp and an orientation code. It also carries fields fixed when the instance was
 * built (store id, platform, device model, SDK level, app version) plus the current user guid,
 * with unused numeric slots filled with 0. Methods that only name a page go through trackPage, and
 * queued requests are sent through flush.
 */
package com.dorvavo.magclonerreader.tracking;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.Time;

public class AnalyticsTracker2 {
    /**
     * The constructor itself assigns this field, so any construction, including through a
     * subclass, replaces what the factory methods return.
     */
    private static AnalyticsTracker2 instance = null;
    private AnalyticsReporter eventSender;
    private static final String TAG = "MagClonerTracker";
    private String userGuid;
    private String appName, deviceModel;
    private String appVersion, platform;
    private int sdkVersion;
    private int storeId;

    /**
     * Takes effect for events queued after the call, since each track method reads userGuid at the
     * moment it queues.
     */
    public void setUserGuid(String guid){
        userGuid = guid;
    }

    public static AnalyticsTracker2 getInstanceWithAnalyticsId(
            Context context, String appName, String appVersion, String analyticsId, int atiId, String platform, String userGuid
    ){
        // Only the first call builds the instance; later calls return it and ignore all their
        // arguments, including a different user guid, which can only be changed through
        // setUserGuid.
        if (instance == null){
            instance = new AnalyticsTracker2(context, appName, appVersion, analyticsId, atiId, platform, userGuid);
        }
        return instance;
    }

    public static AnalyticsTracker2 getInstance(Context context, String appName, String appVersion, int atiId, String platform, String userGuid){
        // Delegates with a fixed analytics id string in place of a caller-supplied one.
        AnalyticsTracker2 instance =
                AnalyticsTracker2.getInstanceWithAnalyticsId(context, appName, appVersion, "UA-00000000-0", atiId, platform, userGuid);
        return instance;
    }

    protected AnalyticsTracker2(Context context, String appName, String appVersion, String analyticsId, int atiId, String platform, String userGuid){
        this.appName = appName;
        this.appVersion = appVersion;
        // The id given here is kept as storeId and sent with every event, separately from the
        // atiId each track method receives.
        this.storeId = atiId;
        this.platform = platform;
        this.userGuid = userGuid;
        // Device model and SDK level are read once here and reused for every event.
        deviceModel = android.os.Build.MODEL;
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        eventSender = new AnalyticsReporter(context);
        instance = this;
    }

    public void trackAppOpened(int atiId, Configuration config){
        // Names the "home" page before queueing the app-opened event; every numeric slot after
        // atiId is 0.
        trackPage("home");
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.appopened,
                atiId, 0, 0, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, false, deviceModel, sdkVersion, appVersion);
    }
    public void trackIssueOpened(String path, int atiId, Configuration config, int issueId, boolean isAmLike){
        // The page name carries the caller's path, so path "abc" gives "read_abc".
        trackPage("read_"+path);
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.issueopened,
                atiId, issueId, 0, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackIssueDownload(int atiId, Configuration config, int issueId, boolean isAmLike){
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.issuedownload,
                atiId, issueId, 0, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackIssueReadTime(int atiId, Configuration config, int issueId, long readTime, boolean isAmLike){
        // readTime goes in the fourth numeric slot, the same one trackPageReadTime and
        // trackEpubArticleReadTime use for their times.
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.issuereadtime,
                atiId, issueId, 0, readTime, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackPageReadTime(int atiId, Configuration config, int issueId, int pageId, long readTime, boolean isAmLike){
        // pageId fills the slot after issueId, which trackEpubArticleTap and trackEventWithPage
        // also use for article ids and page numbers.
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.pagereadtime,
                atiId, issueId, pageId, readTime, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackSubscriptionShown(int atiId, Configuration config){
        trackPage("home");
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.subscriptionshown,
                atiId, 0, 0, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, false, deviceModel, sdkVersion, appVersion);
    }
    public void trackHyperlinkClicked(int atiId, Configuration config, int issueId, int hotspotId, boolean isAmLike){
        // The hotspot id goes in the last numeric slot; the video, audio and gallery events below
        // use the same layout.
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.hyperlinkclicked,
                atiId, issueId, 0, 0, hotspotId, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackVideoViewed(int atiId, Configuration config, int issueId, int hotspotId, boolean isAmLike){
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.videoviewed,
                atiId, issueId, 0, 0, hotspotId, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackAudioPlayed(int atiId, Configuration config, int issueId, int hotspotId, boolean isAmLike){
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.audioplayed,
                atiId, issueId, 0, 0, hotspotId, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackReadPressed(int atiId, Configuration config, int issueId, boolean isAmLike){
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.readpressed,
                atiId, issueId, 0, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackClosedPage(int atiId, Configuration config, int issueId, int pageId, boolean isAmLike){
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.closedpage,
                atiId, issueId, pageId, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackGalleryExpanded(int atiId, Configuration config, int issueId, int hotspotId, boolean isAmLike){
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.galleryexpanded,
                atiId, issueId, 0, 0, hotspotId, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackGalleryScrolled(int atiId, Configuration config, int issueId, int hotspotId, boolean isAmLike){
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.galleryscrolled,
                atiId, issueId, 0, 0, hotspotId, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, isAmLike, deviceModel, sdkVersion, appVersion);
    }
    public void trackHomePagePreview(String path, int atiId, Configuration config, int issueId){
        // This method has no isAmLike parameter, so that flag is sent as false.
        trackPage("preview_"+path);
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.homepagepreview,
                atiId, issueId, 0, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, false, deviceModel, sdkVersion, appVersion);
    }
    public void trackCrossPromo(String path, String clickedFrom, Configuration config, int issueId){
        // Only names a page; nothing is queued on the reporter.
        trackPage("cross_promo_"+path);
    }
    public void trackPushNotificationClicked(int atiId, Configuration config, int alertId){
        // Uses the reporter overload that takes one extra trailing argument, the alert id, after
        // appVersion.
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.pushnotificationclicked,
                atiId, 0, 0, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, false, deviceModel, sdkVersion, appVersion, alertId);
    }
    public void trackEpubArticleTap(int atiId, int issueId, int articleId, Configuration config){
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.epubarticletap,
                atiId, issueId, articleId, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, false, deviceModel, sdkVersion, appVersion);
    }
    public void trackEpubArticleReadTime(int atiId, int issueId, int articleId, Configuration config, long time){
        eventSender.queueAnalyticsUrl(AnalyticsReporter.AnalyticsEvent.epubarticlereadtime,
                atiId, issueId, articleId, time, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, false, deviceModel, sdkVersion, appVersion);
    }
    public void trackEvent(AnalyticsReporter.AnalyticsEvent event, int atiId, Configuration config){
        trackEventWithPage(event, atiId, config, 0);
    }
    /**
     * Generic path for events without their own method. The page goes in the same slot as pageId
     * above, and trackEvent passes 0.
     */
    public void trackEventWithPage(AnalyticsReporter.AnalyticsEvent event, int atiId, Configuration config, int page){
        eventSender.queueAnalyticsUrl(event,
                atiId, 0, page, 0, 0, userGuid, getTimestamp(), getOrientationCode(config),
                storeId, platform, false, deviceModel, sdkVersion, appVersion);
    }

    public void trackSubscribeStart(String productId) {
        // The subscription, purchase, register, share, view and restore methods here only build a
        // page name, often suffixed with the product id, and pass it to trackPage; none of them
        // queues a reporter event.
        trackPage("subscribe_start_" + productId);
    }
    public void trackSubscribeFailed() {
        trackPage("subscribe_failed");
    }
    public void trackSubscribeCancelled() {
        trackPage("subscribe_cancelled");
    }
    public void trackSubscribeSuccess(String productId) {
        trackPage("subscribe_success_" + productId);
    }
    public void trackPurchaseStart(String productId) {
        trackPage("purchase_start_" + productId);
    }
    public void trackRegisterSuccess() {
        trackPage("register_success");
    }
    public void trackRegisterFail() {
        trackPage("register_fail");
    }
    public void trackRegisterCancel() {
        trackPage("register_cancel");
    }
    public void trackShared(String productId) {
        trackPage("shared_" + productId);
    }
    public void trackPurchaseCancelled(String productId) {
        trackPage("purchase_cancelled_" + productId);
    }
    public void trackPurchaseFailed(String productId) {
        trackPage("purchase_failed_" + productId);
    }
    public void trackView(String productId) {
        trackPage("view_" + productId);
    }
    public void trackRestorePurchases() {
        trackPage("restore_purchases");
    }
    public void flush(){
        // Any exception from sending is caught and printed, so a failed flush never reaches the
        // caller.
        try{
            eventSender.sendPendingRequests();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    // Does nothing.
    public void stop(){
    }

    // Page tracking is disabled; named pages are dropped.
    private void trackPage(String pageName){
    }

    private String getTimestamp(){
        // Time uses the device's default time zone, and format3339(false) gives a full date-time
        // with time of day rather than the date-only all-day form.
        Time time = new Time();
        time.setToNow();
        return time.format3339(false);
    }
    private String getOrientationCode(Configuration config){
        // Landscape gives "L" and portrait "P". Any other value, such as undefined, gives the
        // literal string "null", not a null reference.
        return (config.orientation == Configuration.ORIENTATION_LANDSCAPE ? "L" : (config.orientation == Configuration.ORIENTATION_PORTRAIT ? "P" : "null"));
    }

    private void trackError(String errorMessage){
        // Error names are nested under "error/", so trackJsonNull("load") passes
        // "error/json_null/load" to trackPage.
        trackPage("error/"+errorMessage);
    }
    public void trackJsonNull(String whichMethod){
        trackError("json_null/"+whichMethod);
    }

    public void trackDownloadFail(String whichMethod){

        trackError("download_fail/"+whichMethod);
    }

    public void trackServerFalse(String whichMethod){
        trackError("server_false/"+whichMethod);
    }

    public void trackJsonParse(String whichMethod){
        trackError("json_parse/"+whichMethod);
    }

    public void trackJsonObjectParse(String whichMethod){
        trackError("json_object_parse/"+whichMethod);
    }
}
