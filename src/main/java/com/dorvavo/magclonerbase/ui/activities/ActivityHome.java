/*
 * Serves as the shared base for the home screens. It starts a fresh launch's user flow and keeps
 * the download service bound while the screen is visible. onCreate builds the analytics tracker,
 * the LoginManager and the DownloadServiceTool. startUserFlow then chooses one path: link a
 * purchasing account, sign in, show a no-internet dialog, or refresh stored content offline. Every
 * login callback ends in onLoginResult, which refreshes, opens the free-issue picker, or reruns
 * the flow once after a failure. Account selection reruns the flow with the chosen Google account.
 * Activity results pass through handleResult before the default handling.
 */
package com.dorvavo.magclonerbase.ui.activities;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.android.gms.common.AccountPicker;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.amazon.AmazonPurchasingObserver;
import com.dorvavo.magclonerbase.analytics.InstallReferrer;
import com.dorvavo.magclonerbase.callbacks.DownloadStatusProvider;
import com.dorvavo.magclonerbase.login.LoginManager;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmRegisterIssueSelect;
import com.dorvavo.magclonerbase.ui.dialogs.RestoreDialogFragment;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerbase.ui.navigation.NavigationListener;
import com.dorvavo.magclonerreader.downloaders.DownloadServiceTool;
import com.dorvavo.magclonerreader.downloaders.listeners.IssueIdCallback;
import com.dorvavo.magclonerreader.downloaders.listeners.IssueIdHandler;
import com.dorvavo.magclonerreader.downloaders.listeners.PageNumberCallback;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker2;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.ColorAnimator;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.ui.BaseActivity;

import java.util.List;

/**
 * Base activity for the home screens. Gives convenient access to the Login Manager, the analytics
 * tracker, and downloader objects.
 */
public abstract class ActivityHome extends BaseActivity
        implements
        DownloadStatusProvider,
        RestoreDialogFragment.OptionSelectedListener,
        NavigationListener {
    /**
     * Request code for the account picker intent; onActivityResult matches it to read the chosen
     * account name from the returned extras.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 100;

    protected static final String TAB_HOME = "HOME";
    protected static final String TAB_LIBRARY = "LIBRARY";
    protected static final String TAB_LIBRARY_ISSUES = "LIBRARYISSUES";
    protected static final String TAB_BOOKMARKS ="BOOKMARKS";

    /**
     * Loads the activity's content.
     */
    public abstract void loadContent(Bundle savedInstanceState);

    /**
     * Set by handleResult when request 4001 comes back with result 3003; the next onResume then
     * rebuilds all fragments once and clears it.
     */
    private boolean refreshOnResume;
    /**
     * Implemented by subclasses. This class calls refresh(false, true) after login or offline
     * start, refresh(true, false) after reloadFragments, and passes refreshHome's flag as the
     * first argument.
     */
    protected abstract void refresh(boolean container, boolean library);

    /**
     * Downloader
     * @see com.dorvavo.magclonerreader.downloaders.DownloadServiceTool
     */
    protected DownloadServiceTool downloadManager;

    public static final int MODE_SIGNED_IN = 1, MODE_SIGNED_OUT = 0;

    /**
     * Login Manager
     * @see com.dorvavo.magclonerbase.login.LoginManager
     */
    protected LoginManager loginManager;
    /**
     * True only between a first failed login and the outcome of the retried flow it started;
     * onLoginResult uses it to allow exactly one retry per failure streak.
     */
    private boolean loginPending;
    protected AnalyticsTracker2 homeView;
    protected MenuItem loginMenuItem;
    /**
     * Remembered from startUserFlow until a successful login decides whether to open the
     * free-issue selection screen. The retry path calls startDefaultFlow, which resets it to
     * false.
     */
    private boolean freeIssuesRequested;

    /**
     * Holds this activity itself, so dialogs and the login manager get an activity context rather
     * than the application context.
     */
    public Context appContext;

    /**
     * Returns null if called before onCreate has run initLoginManager.
     */
    public LoginManager onUserDetailsMissing() {
        return loginManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before the tracker and login manager are created, since both are handed
        // or later use appContext.
        appContext = this;
        homeView = DeviceUtils.createTracker(appContext);

        initLoginManager();

        // The issue handler wraps issueDownloadListener, so each issue id reported by the download
        // service reaches the current content fragment as a page number. A new handler is made on
        // every request, and no custom issue handler is provided.
        downloadManager = new DownloadServiceTool(new DownloadServiceTool.DownloadCallback() {
            @Override
            public Handler getIssueHandler() {
                return new IssueIdHandler(issueDownloadListener);
            }

            @Override
            public Handler getCustomIssueHandler() {
                return null;
            }

            @Override
            public void onServiceReady() {
                //not needed at this point
            }
        });

        StorageManager.moveCacheContentsToStorage(appContext);
    }

    /**
     * Acts only when there is no saved state, so recreating the activity after a configuration
     * change does not restart login or re-init exception reporting.
     */
    protected void initOnFirstLaunch(Bundle savedInstanceState){
        if(savedInstanceState == null){
            startDefaultFlow();
            AnalyticsTracker.initExceptionReporting(getApplicationContext());
        }
    }

    /**
     * A color of 0 is treated as "no color" and ignored. Animation needs the current color as its
     * start, so it only happens when the toolbar background is a ColorDrawable; otherwise the
     * color is set directly.
     */
    public void applyBackgroundColor(@ColorInt int color, boolean animate){
        if(color != 0) {
            if (toolbar.getBackground() instanceof ColorDrawable && animate) {
                ColorDrawable dFrom = (ColorDrawable) toolbar.getBackground();
                ColorAnimator.animateBackgroundColour(toolbar, dFrom.getColor(), color);
            } else {
                toolbar.setBackgroundColor(color);
            }
        }
    }

    protected void initLoginManager(){
        // Link and login results are handled identically. The pending referrer is sent and the
        // progress dialog closed before onLoginResult runs, and the tracker gets the user id only
        // afterwards.
        loginManager = new LoginManager(new LoginManager.LoginCallback() {
            @Override
            public void onLinkResult(boolean success) {
                InstallReferrer.sendPendingReferrer(appContext);
                DialogHelper.dismissProgress();
                ActivityHome.this.onLoginResult(success);
                if (ActivityHome.this.homeView != null) {
                    ActivityHome.this.homeView.setUserGuid(AccountManager2.getAccountDetails(appContext).getUserId());
                }
            }

            @Override
            public void onLoginResult(boolean success) {
                InstallReferrer.sendPendingReferrer(appContext);
                DialogHelper.dismissProgress();
                ActivityHome.this.onLoginResult(success);
                if (ActivityHome.this.homeView != null) {
                    ActivityHome.this.homeView.setUserGuid(AccountManager2.getAccountDetails(appContext).getUserId());
                }
            }

            @Override
            public void onLoginError(LoginManager.LoginError error) {
                // NETWORK_ERROR and OFFLINE are reported as success so the screen just refreshes
                // stored content without retrying. SERVER_ERROR goes through the failure/retry
                // path. Values not listed here fall through without action.
                switch (error) {
                    case NETWORK_ERROR:
                    case OFFLINE:
                        ActivityHome.this.onLoginResult(true);  //just refresh
                        break;
                    case SERVER_ERROR:
                        ActivityHome.this.onLoginResult(false);
                        break;
                }
            }

            @Override
            public void onAccountMissing() {
                if (DeviceFeatures.supportsAccountPicker()) {
                    launchAccountPicker();
                } else {
                    selectGoogleAccount();
                }
            }
        });
    }

    public void startLogin(boolean showSpinner) {
        loginManager.signIn(appContext, showSpinner);
    }

    /**
     * When isConnectionReady returns false it has already shown the dialog if needed, so nothing
     * else happens. A user with stored ids but no network passes that check and reaches the
     * offline branch. That branch refreshes the library only if a user guid exists.
     */
    protected void startUserFlow(boolean requestFreeIssues) {
        freeIssuesRequested = requestFreeIssues;
        if (isConnectionReady()) {
            if(DeviceUtils.isNetworkAvailable(this)) {
                // On a tablet with no stored purchasing user id, the account is linked instead of
                // signed in. Linking waits for the observer to report a user id, and the result
                // comes back through onLinkResult.
                if(DeviceUtils.isTablet(this) && AccountManager2.getAmazonId(appContext).equals("")) { //user on amazon has not been registered yet
                    AmazonPurchasingObserver purchaseClickObserver = new AmazonPurchasingObserver(appContext, null, null, new AmazonPurchasingObserver.UserIdListener() {
                        @Override
                        public void onUserId(String amazonUserId) {
                            loginManager.linkAmazonAccount(appContext, amazonUserId);
                        }
                    });
                    PurchasingManager.registerObserver(purchaseClickObserver);
                } else {
                    //will fetch userdetails
                    loginManager.signIn(this, true);
                }
            } else {
                // if not, check if they have used the app at all
                if(!hasUserGuid()) {
                    showNoInternetDialog();
                } else {
                    refresh(false, true);
                    InstallReferrer.sendPendingReferrer(appContext);
                }
            }
        }
    }

    protected void startDefaultFlow(){
        startUserFlow(false);
    }

    protected void refreshHome(boolean fullRefresh){
        refresh(fullRefresh, false);
    }

    /**
     * Success clears loginPending, so any later failure gets its own retry. For example, false,
     * false gives retry then refresh; false, true refreshes normally. The free-issue screen opens
     * only for an isPocketmagsApp build when the flag was requested and the account never had a
     * free issue.
     */
    public void onLoginResult(boolean loginSuccess) {
        if (loginSuccess) {
            loginPending = false;
            if(AppHelper.isPocketmagsApp(appContext) && freeIssuesRequested && !AccountManager2.getAccountDetails(appContext).getHadFreeIssue()) {
                freeIssuesRequested = false;
                ActivityPmRegisterIssueSelect.start(ActivityHome.this);
            } else {
                refresh(false, true);
            }
            // loginMenuItem is null until onCreateOptionsMenu has run, so the item is only
            // revealed when the menu already exists.
            if(AccountManager2.canOfferLogin(appContext) && loginMenuItem != null) {
                loginMenuItem.setVisible(true);
            }
        } else if (!loginPending) {
            // A failed login runs the whole start flow again once. A second failure in a row
            // stops there and shows whatever content is already stored.
            loginPending = true;
            startDefaultFlow();
        } else {
            loginPending = false;
            refresh(false, true);
        }
    }

    protected void showNoInternetDialog(){
        showErrorDialog(R.string.toast_no_internet, R.string.dialog_startup_no_internet);
    }

    /**
     * Either way the activity ends. The dialog cannot be dismissed except by OK, which finishes
     * the activity, and if building or showing it throws, the activity finishes at once.
     */
    protected void showErrorDialog(int title, int message){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }

            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Network is only demanded from a user with neither a stored android id nor a user guid.
     * Anyone with either one is ready even offline. A null appContext yields false.
     */
    protected boolean isConnectionReady(){
        boolean connectionReady = false;
        if(appContext != null) {
            AccountManager2.AccountDetails details = AccountManager2.getAccountDetails(appContext);
            if(details.getAndroidId().equals("") && details.getUserGuid().equals("")) {
                if(!DeviceUtils.isNetworkAvailable(appContext)) {
                    showNoInternetDialog();
                } else {
                    connectionReady = true;
                }
            } else {
                connectionReady = true;
            }
        }
        return connectionReady;
    }

    /**
     * Reads getUserId, not getUserGuid as isConnectionReady does. It is true only for a non-null,
     * non-empty value.
     */
    protected boolean hasUserGuid(){
        boolean hasUserGuid = false;
        String userGuid = AccountManager2.getAccountDetails(this).getUserId();
        if(userGuid != null && userGuid.length() > 0){
            hasUserGuid = true;
        }
        return hasUserGuid;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        loginMenuItem = menu.findItem(R.id.menu_login);
        return true;
    }

    /**
     * Binding here and unbinding in onPause keeps the download service connected only while the
     * activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (downloadManager != null) {
            downloadManager.bind(appContext);
        }

        if(refreshOnResume){
            reloadFragments();
            refreshOnResume = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (downloadManager != null) {
            downloadManager.unbind(appContext);
        }
        // Flushes queued tracker data whenever the screen leaves the foreground.
        if(homeView != null){
            homeView.flush();
        }
    }

    @Override
    public DownloadServiceTool getDownloadStatus() {
        return downloadManager;
    }

    @Override
    public void onOptionSelected(int option) {

    }

    /**
     * Only the HOME destination is handled, with a partial refresh. Returning false for anything
     * else leaves it to the caller.
     */
    @Override
    public boolean navigate(NavigationDrawer.Destination navigationItem) {
        boolean handled = false;
        if(navigationItem == NavigationDrawer.Destination.HOME){
            refreshHome(false);
            handled = true;
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes claimed by handleResult skip both the block below and the superclass call. Request
        // 0 restarts login without a spinner. A cancelled account picker shows an error dialog
        // that closes the activity. Exceptions here, such as a missing result intent, are only
        // printed.
        if (!handleResult(requestCode, resultCode, data)) {
            try {
                if (requestCode == 0) {
                    DialogHelper.dismissProgress();
                    startLogin(false);
                } else if (requestCode == REQUEST_ACCOUNT_PICKER) {
                    if (resultCode == RESULT_OK) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        loginWithGoogleAccount(accountName);
                    } else {
                        DialogHelper.dismissProgress();
                        showErrorDialog(R.string.error, R.string.dialog_no_google_account);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true for 2001, 2002, 2003 and 4001, even when 4001 carries a result other than 3003.
     * Any other code returns false so onActivityResult handles it.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data){
        boolean handled = true;
        switch (requestCode) {
            case 2001:
            case 2002:
            case 2003:
                onSubActivityResult(requestCode, resultCode, data);
                break;
            case 4001:
                if(resultCode == 3003){
                    refreshOnResume = true;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    public abstract void onSubActivityResult(int requestCode, int resultCode, Intent data);
    /**
     * Each fragment is removed in its own transaction, so one failing removal is printed and
     * skipped without stopping the rest. The full container refresh afterwards lets the subclass
     * add fresh fragments.
     */
    private void reloadFragments(){
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        for(Fragment frag: frags){
            try {
                getSupportFragmentManager().beginTransaction().remove(frag).commit();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }
        refresh(true, false);
    }

    /**
     * Limited to the "com.google" account type with no preselected account. The choice returns
     * through onActivityResult under REQUEST_ACCOUNT_PICKER.
     */
    private void launchAccountPicker(){
        Intent accountPicker = AccountPicker.newChooseAccountIntent(
                null,
                null,
                new String[]{"com.google"},
                false,
                getString(R.string.login_request_google_account_description), // Descriptive text
                null,
                null,
                null
        );

        startActivityForResult(accountPicker, REQUEST_ACCOUNT_PICKER);
    }

    /**
     * No accounts shows an error dialog that ends the activity. Several accounts shows a chooser,
     * and exactly one logs in directly. A null array is reported as a failed login, which enters
     * onLoginResult's retry logic.
     */
    private void selectGoogleAccount() {
        android.accounts.AccountManager manager = android.accounts.AccountManager.get(appContext);
        android.accounts.Account[] acctArr = manager.getAccountsByType("com.google");
        if (acctArr != null) {
            if (acctArr.length == 0) {
                showErrorDialog(R.string.error,R.string.dialog_no_google_account);
            } else if (acctArr.length > 1) {
                chooseAccount(acctArr, appContext);
            } else {
                loginWithGoogleAccount(acctArr[0].name);
            }
        } else {
            Toast.makeText(appContext, "Unable to register account", Toast.LENGTH_SHORT).show();
            InstallReferrer.sendPendingReferrer(appContext);
            DialogHelper.dismissProgress();
            onLoginResult(false);
            DialogHelper.dismissProgress();
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick an account. The picked name is found
     * by its index in items, which mirrors acctArr's order.
     */
    private void chooseAccount(android.accounts.Account[] acctArr, Context context) {
        final CharSequence[] items = new CharSequence[acctArr.length];
        for(int i = 0; i<acctArr.length; i++ ) {
            items[i] =  acctArr[i].name;
        }
        android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose an account");
        builder.setCancelable(false);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                DialogHelper.showLoadingProgress(context);
                loginWithGoogleAccount(items[item].toString());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Stores the account on the login manager, then reruns the default flow. That flow reaches
     * signIn again only when the device is online and the connection check passes.
     */
    private void loginWithGoogleAccount(final String googleAccountName) {
        loginManager.setGoogleAccount(googleAccountName);
        startDefaultFlow();
    }

    /**
     * Looks up whatever fragment is in content_frame and passes the issue id to it unchanged as a
     * page number. An empty frame is ignored. A fragment that does not implement
     * PageNumberCallback raises a ClassCastException.
     */
    private IssueIdCallback issueDownloadListener = new IssueIdCallback() {
        @Override
        public void onIssueId(int issueId) {
            PageNumberCallback pageCallback;

            try {
                pageCallback = (PageNumberCallback) getSupportFragmentManager().findFragmentById(R.id.content_frame);
            } catch (ClassCastException e) {
                // The content fragment must implement PageNumberCallback
                throw new ClassCastException("Fragment must implement OnHeadlineSelectedListener");
            }

            if(pageCallback != null){
                pageCallback.onPageNumber(issueId);
            }
        }
    };
}
