package com.dorvavo.magclonerbase.pm.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.pm.drawer.PmDrawerFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.LibraryFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.MagazineInfoFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.MyPocketmagsFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.PmDownloadIssueFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.PmHomeFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.PmMagazineFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.StoreCategoryFragment2;
import com.dorvavo.magclonerbase.pm.ui.fragments.StoreFragment;
import com.dorvavo.magclonerbase.pm.ui.fragments.TitleListFragment;
import com.dorvavo.magclonerbase.pm.util.MagazineDeepLinks;
import com.dorvavo.magclonerbase.push.NotificationHelper;
import com.dorvavo.magclonerbase.support.SupportEmailHelper;
import com.dorvavo.magclonerbase.ui.activities.ActivityHome;
import com.dorvavo.magclonerbase.ui.dialogs.RestoreDialogFragment;
import com.dorvavo.magclonerbase.ui.fragments.PMBookmarksFragment;
import com.dorvavo.magclonerbase.ui.navigation.NavigationDrawer;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerreader.datamodel.Issue;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreCategory;
import com.dorvavo.magclonerreader.datamodel.pocketmags.StoreSubCategory;
import com.dorvavo.magclonerreader.util.AppHelper;

import java.util.ArrayList;

/**
 * Home of the multi-title store: the store feed, the library, the issues on the device, the
 * bookmarks and the account area, one at a time in the content frame, switched from the drawer
 * that also lists the store categories. Title lists, store pages and title info open over them on
 * the back stack. Subclasses without the drawer override initViews, initData and restoreState.
 */
public class ActivityPmHome extends ActivityHome {

    private static final String KEY_CATEGORY = "selectedcategory";

    private PmDrawerFragment drawer;
    private StoreCategory selectedCategory;
    private boolean forceRefresh;
    private String deepLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        loadContent(savedInstanceState);
    }

    protected void initViews() {
        setContentView(R.layout.activity_home);
        setUpToolbar();
        findViewById(R.id.drawer_button_morefrompub).setVisibility(View.GONE);

        drawer = new PmDrawerFragment(this, 0, this);
        drawer.setup(null, this, this);
    }

    /**
     * A fresh start signs in first; the home is shown once sign-in has finished (see refresh).
     */
    protected void initData() {
        Intent intent = getIntent();
        forceRefresh = intent.getBooleanExtra(NotificationHelper.EXTRA_FORCE_REFRESH, false);
        deepLink = intent.getDataString();
        if (intent.hasExtra(NotificationHelper.EXTRA_PLATFORM_ID)) {
            homeView.trackPushNotificationClicked(Integer.valueOf(AppHelper.getTitleId(this)), getResources().getConfiguration(),
                    intent.getIntExtra(NotificationHelper.EXTRA_PLATFORM_ID, 0));
        }
        initOnFirstLaunch(null);
    }

    /**
     * After recreation the fragment manager has restored the content; only the drawer's category
     * is set again.
     */
    public void restoreState(Bundle savedInstanceState) {
        selectedCategory = savedInstanceState.getParcelable(KEY_CATEGORY);
        if (selectedCategory != null) {
            drawer.setSelectedCategory(selectedCategory);
        }
    }

    @Override
    public void loadContent(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            initData();
        } else {
            restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_CATEGORY, selectedCategory);
    }

    /**
     * A reload or an empty content frame shows the store feed; after a sign-in the screen shown
     * stays. A deep link of the start intent opens its title over it. The read-only home has no
     * content frame and keeps its own content.
     */
    @Override
    protected void refresh(boolean container, boolean library) {
        if (drawer == null) {
            return;
        }
        if (container || !library || getSupportFragmentManager().findFragmentById(R.id.content_frame) == null) {
            showSection(PmHomeFragment.newInstance(container || forceRefresh));
            forceRefresh = false;
        }
        Magazine linked = deepLink != null && MagazineDeepLinks.isDeepLink(deepLink) ? MagazineDeepLinks.parseDeepLink(deepLink) : null;
        if (linked != null) {
            openStore(linked, false);
        }
        deepLink = null;
    }

    /**
     * Drawer destinations replace the content and clear the back stack. Reordering lets the pop and the
     * replace run as one, so the screens popped are not built again on the way.
     */
    private void showSection(Fragment fragment) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    /**
     * Opens a screen over the current one; back returns to it.
     */
    public void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    @Override
    public boolean navigate(NavigationDrawer.Destination destination) {
        switch (destination) {
            case LIBRARY:
                showSection(new LibraryFragment());
                break;
            case ON_DEVICE:
                showSection(PmDownloadIssueFragment.loadCover());
                break;
            case BOOKMARKS:
                showSection(new PMBookmarksFragment());
                break;
            case MY_POCKETMAGS:
                showSection(MyPocketmagsFragment.setupSuggestions());
                break;
            case LOGIN:
                PopupLoginRegister.show(this);
                break;
            default:
                return super.navigate(destination);
        }
        return true;
    }

    /**
     * Restore, gift and print activation belong to one title's store page; here the dialog offers
     * the account login and the support mail.
     */
    @Override
    public void onOptionSelected(int option) {
        if (option == RestoreDialogFragment.TYPE_PM) {
            PopupLoginRegister.show(this);
        } else if (option == RestoreDialogFragment.TYPE_CONTACT) {
            SupportEmailHelper.sendHelpEmail(this);
        }
    }

    public void selectDestination(NavigationDrawer.Destination destination) {
        drawer.selectDestination(destination);
    }

    public void onCategoryClicked(StoreCategory category) {
        selectedCategory = category;
        drawer.setSelectedCategory(category);
        selectDestination(NavigationDrawer.Destination.OTHER);
        getSupportActionBar().setTitle(category.Name);
        showSection(StoreCategoryFragment2.newInstance(category));
    }

    public void openSubCategory(StoreSubCategory subCategory) {
        showFragment(TitleListFragment.newSubCategoryInstance(TitleListFragment.TYPE_SUBCATEGORY, subCategory, true));
    }

    public void onMagazinesLoaded(int type, ArrayList<Magazine> magazines, String title) {
        showFragment(TitleListFragment.newMagazineListInstance(type, magazines, title));
    }

    public void openStore(Magazine magazine, boolean showSubscriptions) {
        showFragment(StoreFragment.newInstanceForMagazine(this, magazine, showSubscriptions));
    }

    public void openIssue(Issue issue) {
        showFragment(StoreFragment.newInstanceForIssue(this, issue));
    }

    public void openMagazine(Magazine magazine) {
        showFragment(PmMagazineFragment.newInstance(magazine));
    }

    public void showTitleInfo(Magazine magazine, int toolbarColour) {
        showFragment(MagazineInfoFragment.newInstance(magazine, toolbarColour));
    }

    /**
     * A login saved by the app's own form signs in again; a new account may then pick its free
     * issue.
     */
    public void onLoggedIn(boolean requestFreeIssues) {
        startUserFlow(requestFreeIssues);
    }

    /**
     * App indexing needs Google Play services, which this build does not have; without a client
     * MagazineDeepLinks indexes nothing.
     */
    public GoogleApiClient getGoogleApiClient() {
        return null;
    }

    @Override
    public void onToolbarColourReset() {
        if (toolbar != null) {
            animateToolbarToDefault(toolbar);
        }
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
        return (drawer != null && drawer.handleOptionsItem(item)) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawer != null) {
            drawer.syncDrawerState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawer != null) {
            drawer.handleConfigChange(newConfig);
        }
    }
}
