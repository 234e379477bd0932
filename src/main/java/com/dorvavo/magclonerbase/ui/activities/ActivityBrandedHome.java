package com.dorvavo.magclonerbase.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.push.NotificationHelper;
import com.dorvavo.magclonerbase.support.SupportEmailHelper;
import com.dorvavo.magclonerbase.ui.dialogs.RestoreDialogFragment;
import com.dorvavo.magclonerbase.ui.fragments.GoogleHomeFragment;
import com.dorvavo.magclonerbase.ui.fragments.HomeFragment;
import com.dorvavo.magclonerbase.ui.fragments.PMBookmarksFragment;
import com.dorvavo.magclonerbase.ui.navigation.MoreFromPublisherDrawer;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.util.AppHelper;

/**
 * Start screen of the single-title app: the title's store home, its library and the bookmarks,
 * one at a time in the content frame, switched from the navigation drawer. The home fragment also
 * runs the purchase, restore, gift and login actions that the drawer and the library ask for.
 */
public class ActivityBrandedHome extends ActivityHome {

    private static final String KEY_TAB = "currenttab";

    private MoreFromPublisherDrawer drawer;
    private String currentTab = TAB_HOME;
    private boolean specialsShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setUpToolbar();

        drawer = new MoreFromPublisherDrawer(this, 0);
        drawer.setup(savedInstanceState, this, this);

        if (savedInstanceState == null) {
            readNotificationExtras(getIntent());
            AppHelper.checkForUpdate(this, AppHelper.getTitleId(this));
            homeView.trackAppOpened(Integer.valueOf(AppHelper.getTitleId(this)), getResources().getConfiguration());
        }
        loadContent(savedInstanceState);
        // Last, because the start flow can show the content at once when offline.
        initOnFirstLaunch(savedInstanceState);
    }

    /**
     * A notification about a new issue makes the home fetch the issues from the server rather than
     * from the cache, and its click is reported.
     */
    private void readNotificationExtras(Intent intent) {
        if (intent.getBooleanExtra(NotificationHelper.EXTRA_FORCE_REFRESH, false)) {
            AppPreferences.setTitleLastUpdate(this, 0, Integer.valueOf(AppHelper.getTitleId(this)));
        }
        if (intent.hasExtra(NotificationHelper.EXTRA_PLATFORM_ID)) {
            homeView.trackPushNotificationClicked(Integer.valueOf(AppHelper.getTitleId(this)), getResources().getConfiguration(),
                    intent.getIntExtra(NotificationHelper.EXTRA_PLATFORM_ID, 0));
        }
    }

    /**
     * On a fresh start the content is shown once sign-in has finished (see refresh). After
     * recreation the fragment manager has restored the fragments, and only the tab is restored.
     */
    @Override
    public void loadContent(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentTab = savedInstanceState.getString(KEY_TAB, TAB_HOME);
            drawer.selectDestination(NavigationDrawer.Destination.valueOf(currentTab));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TAB, currentTab);
    }

    /**
     * Either flag rebuilds the fragment of the current tab so it loads its data again; with
     * neither, the home tab is shown.
     */
    @Override
    protected void refresh(boolean container, boolean library) {
        boolean reload = container || library;
        showTab(reload ? currentTab : TAB_HOME, reload);
    }

    /**
     * The tab names are the names of their drawer destinations.
     */
    private void showTab(String tab, boolean reload) {
        if (reload || getSupportFragmentManager().findFragmentByTag(tab) == null) {
            Fragment fragment;
            if (TAB_LIBRARY.equals(tab)) {
                fragment = HomeFragment.newInstance();
            } else if (TAB_BOOKMARKS.equals(tab)) {
                fragment = new PMBookmarksFragment();
            } else {
                fragment = new GoogleHomeFragment();
            }
            // Sign-in can finish after the state is saved; the tab is then rebuilt on return.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tab).commitAllowingStateLoss();
        }
        currentTab = tab;
        drawer.selectDestination(NavigationDrawer.Destination.valueOf(tab));
    }

    /**
     * The home fragment carries the purchase actions, so it is shown and attached first.
     */
    private GoogleHomeFragment getHomeFragment() {
        showTab(TAB_HOME, false);
        getSupportFragmentManager().executePendingTransactions();
        return (GoogleHomeFragment) getSupportFragmentManager().findFragmentByTag(TAB_HOME);
    }

    @Override
    public boolean navigate(NavigationDrawer.Destination destination) {
        switch (destination) {
            case LIBRARY:
                showTab(TAB_LIBRARY, false);
                break;
            case BOOKMARKS:
                showTab(TAB_BOOKMARKS, false);
                break;
            case VOUCHER:
                onOptionSelected(RestoreDialogFragment.TYPE_GIFT);
                break;
            case LOGIN:
                onOptionSelected(RestoreDialogFragment.TYPE_PM);
                break;
            case PRINT_SUB:
                onOptionSelected(RestoreDialogFragment.TYPE_PRINT);
                break;
            case RESTORE:
                getHomeFragment().showRestoreDialog();
                break;
            case CLOSED_DRAWER:
                break;
            default:
                return super.navigate(destination);
        }
        return true;
    }

    @Override
    public void onOptionSelected(int option) {
        switch (option) {
            case RestoreDialogFragment.TYPE_NATIVE:
                getHomeFragment().onAlreadyEntitled();
                break;
            case RestoreDialogFragment.TYPE_PM:
                getHomeFragment().openLoginPopup();
                break;
            case RestoreDialogFragment.TYPE_GIFT:
                getHomeFragment().openGiftActivation();
                break;
            case RestoreDialogFragment.TYPE_PRINT:
                getHomeFragment().openPrintSubscriptions();
                break;
            case RestoreDialogFragment.TYPE_CONTACT:
                SupportEmailHelper.sendHelpEmail(this);
                break;
        }
    }

    /**
     * The home asks this after each popup closes: the specials peek shows after the first one
     * only.
     */
    public boolean hasShownSpecials() {
        boolean shown = specialsShown;
        specialsShown = true;
        return shown;
    }

    /**
     * Results of activities started for the content go to the fragment in the content frame.
     */
    @Override
    public void onSubActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (content != null) {
            content.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawer.handleOptionsItem(item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawer.syncDrawerState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawer.handleConfigChange(newConfig);
    }
}
