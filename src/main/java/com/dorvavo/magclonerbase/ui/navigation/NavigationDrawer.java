/*
 * Abstract base for the app's navigation drawer. setup looks up the drawer views in the activity,
 * attaches click handlers and a drawer toggle, and highlights Home. Home, library and bookmarks
 * taps go through the shared onClick, which records an analytics event and passes a Destination to
 * the NavigationListener; settings, help, voucher, restore and login have their own handlers. Each
 * time the drawer settles open it refreshes the username and button visibility from stored
 * preferences. setup must run before the other methods because they all use fields it assigns; the
 * host activity forwards menu, sync and configuration events through handleOptionsItem,
 * syncDrawerState and handleConfigChange.
 */
package com.dorvavo.magclonerbase.ui.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.support.AppPrefs;
import com.dorvavo.magclonerbase.ui.dialogs.HelpDialogFragment;
import com.dorvavo.magclonerbase.ui.dialogs.RestoreDialogFragment;
import com.dorvavo.magclonerbase.ui.activities.ActivityBrandedHome;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerbase.ui.preferences.SettingsActivity;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.tracking.AnalyticsTracker;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.AppParamPrefs;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.ui.BaseActivity;

public abstract class NavigationDrawer implements View.OnClickListener {

    protected DrawerLayout drawerLayout;
    protected NavigationListener listener;
    private ActionBar actionBar;

    protected int itemIndex;
    protected Context context;
    /**
     * When false, the home/up menu item no longer toggles the drawer (see setNavEnabled and
     * handleOptionsItem).
     */
    private boolean navEnabled = true;
    /**
     * Mirrors the lock mode last set by setDrawerLocked, so handleOptionsItem cannot open a drawer
     * that is locked closed.
     */
    private boolean drawerLocked;
    private TextView usernameText;
    /**
     * Filled in by subclasses from a network response and null until then. While it is null, the
     * restore dialog is built with no print subscription and no activation text.
     */
    protected GetPrintSubs.PrintSubsData subscriptionData;
    private Button voucherButton;
    private Button restoreButton;
    private Button loginButton;
    private ActionBarDrawerToggle drawerToggle;
    private LinearLayout leftDrawer;
    private TextView homeButton;
    private TextView libraryButton;
    private TextView bookmarksButton;

    public void setup(final Bundle savedInstanceState, final BaseActivity activity, Context context) {
        // Stored first because every handler and helper below reads context.
        this.context = context;
        actionBar = activity.getSupportActionBar();
        leftDrawer = (LinearLayout) activity.findViewById(R.id.left_drawer);
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        drawerLayout.setStatusBarBackgroundColor(activity.getResources().getColor(R.color.app_brand_colour_status_bar));
        // Declared final so the close callback can scroll the drawer back to the top.
        final ScrollView scrollView = (ScrollView) activity.findViewById(R.id.drawer_scrollview);

        // The toggle both receives drawer events and drives the action bar's home indicator.
        // syncDrawerState and handleConfigChange forward to it.
        drawerToggle = new ActionBarDrawerToggle(activity, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            @SuppressWarnings("deprecation")
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                // Rebuilds the options menu so menu items can follow the drawer state.
                activity.supportInvalidateOptionsMenu();
                // Only the branded home activity is told that the drawer closed; other activities
                // get only the menu refresh.
                if (activity instanceof ActivityBrandedHome)
                    ((ActivityBrandedHome) activity).navigate(Destination.CLOSED_DRAWER);
                // Resets the scroll position so the next open starts at the top of the list.
                scrollView.smoothScrollTo(0, 0);
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            @SuppressWarnings("deprecation")
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                activity.supportInvalidateOptionsMenu();
                // Refreshed on every open, not only at setup, so changes to account or preference
                // state show up the next time the drawer is opened.
                updateUsername();
                updateButtonVisibility();
            }
        };

        // DrawerLayout keeps a single drawer listener, so this call replaces any listener set
        // earlier.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        usernameText = (TextView) activity.findViewById(R.id.drawer_text_username);
        homeButton = (TextView) activity.findViewById(R.id.drawer_button_home);
        libraryButton = (TextView) activity.findViewById(R.id.drawer_button_library);
        bookmarksButton = (TextView) activity.findViewById(R.id.drawer_button_bookmarks);

        // All three items share this class's onClick, which tells them apart by object identity.
        homeButton.setOnClickListener(NavigationDrawer.this);
        libraryButton.setOnClickListener(NavigationDrawer.this);
        bookmarksButton.setOnClickListener(NavigationDrawer.this);

        setupVoucherButtons(activity);

        activity.findViewById(R.id.drawer_button_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEventWithLabel(NavigationDrawer.this.context, "Navigation", "NavigationDrawer", "Settings");
                SettingsActivity.launch(activity);
                drawerLayout.closeDrawers();
            }
        });

        activity.findViewById(R.id.drawer_button_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEventWithLabel(NavigationDrawer.this.context, "Navigation", "NavigationDrawer", "Help");
                // request help file
                String url;
                // Tablets and phones get different help pages. Both append the app's title id as
                // the query value.
                if (DeviceUtils.isTablet(activity)) {
                    url = "https://www.digitalreader.example/information/android/androidamazon.aspx?titleid=" + AppHelper.getTitleId(activity);
                } else {
                    url = "https://www.digitalreader.example/information/android/androidgoogle.aspx?titleid=" + AppHelper.getTitleId(activity);
                }

                HelpDialogFragment.showHelp(activity, url);
                drawerLayout.closeDrawers();
            }
        });

        // Guarded because getSupportActionBar can return null.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Highlights Home at startup. This needs homeButton, libraryButton, bookmarksButton and
        // actionBar, which are all assigned above.
        selectDestination(Destination.HOME);

        setupLoginButton(activity);
    }

    private void setupLoginButton(final BaseActivity activity) {
        // login button
        loginButton = (Button) activity.findViewById(R.id.drawer_button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEventWithLabel(context, "Navigation", "NavigationDrawer", "Login");
                // While login can be offered, a tap shows the login/register popup. Otherwise the
                // button only hides itself.
                if (AccountManager2.canOfferLogin(context)) {
                    PopupLoginRegister.show(activity);
                } else {
                    loginButton.setVisibility(View.GONE);
                }
                drawerLayout.closeDrawers();
            }
        });
        // This check can only set the button to VISIBLE; otherwise the layout's own visibility
        // stays. updateButtonVisibility replaces this choice each time the drawer opens.
        if (AccountManager2.canOfferLogin(context))
            loginButton.setVisibility(View.VISIBLE);
    }

    private void setupVoucherButtons(final BaseActivity activity) {
        // set up voucher button
        voucherButton = (Button) activity.findViewById(R.id.drawer_button_voucher);
        restoreButton = (Button) activity.findViewById(R.id.drawer_button_restore);

        voucherButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackEventWithLabel(context, "Navigation", "NavigationDrawer", "Voucher");
                listener.navigate(Destination.VOUCHER);
                drawerLayout.closeDrawers();
            }
        });

        // When purchasing is off at setup, the restore button is hidden and no click handler is
        // attached to it.
        if (!AppParamPrefs.isShowPurchasing(context)) {
            restoreButton.setVisibility(View.GONE);
        } else {
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackEventWithLabel(context, "Navigation", "NavigationDrawer", "Restore");
                    DialogFragment restoreDialog;
                    // subscriptionData can still be null here if a subclass's request has not
                    // answered.
                    if (subscriptionData != null)
                        restoreDialog = RestoreDialogFragment.newInstance(
                                subscriptionData.HasPrintSubscription,
                                subscriptionData.ActivationButtonText);
                    else
                        restoreDialog = RestoreDialogFragment.newInstance(false, null);
                    // Shown through the activity's fragment manager under a fixed tag.
                    restoreDialog.show(activity.getSupportFragmentManager(), "restoredialog");
                    drawerLayout.closeDrawers();
                }
            });
        }
    }

    public void openDrawer() {
        // Acts only when the drawer is closed, so AppPrefs.shouldShowNavDrawer is called only when
        // this method actually opens the drawer.
        if (!drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.openDrawer(leftDrawer);
            AppPrefs.shouldShowNavDrawer(context);
        }
    }

    public void closeDrawer() {
        if (drawerLayout.isDrawerOpen(leftDrawer)) {
            drawerLayout.closeDrawer(leftDrawer);
        }
    }

    /**
     * Locked closed, the drawer cannot be opened by swiping; unlocked, normal gestures return. The
     * recorded flag also blocks the home/up item in handleOptionsItem.
     */
    public void setDrawerLocked(boolean lock) {
        if (lock) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        this.drawerLocked = lock;
    }

    /**
     * Returns true only when it consumed the press. The item must be android.R.id.home, navigation
     * must be enabled and the drawer unlocked, and then the drawer toggles. Any other item, or a
     * disabled or locked state, returns false so the caller can handle it.
     */
    public boolean handleOptionsItem(MenuItem item) {
        boolean ret = false;
        if(item.getItemId() == android.R.id.home && navEnabled && !drawerLocked) {
            if(drawerLayout.isDrawerOpen(leftDrawer)) {
                drawerLayout.closeDrawer(leftDrawer);
            } else {
                drawerLayout.openDrawer(leftDrawer);
            }
            ret = true;
        }

        return ret;
    }

    public void syncDrawerState() {
        // Brings the toggle's indicator in line with whether the drawer is open. drawerToggle
        // exists only after setup.
        this.drawerToggle.syncState();
    }

    public void handleConfigChange(Configuration newConfig) {
        this.drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        if (v == homeButton) {
            AnalyticsTracker.trackEventWithLabel(context, "Navigation", "NavigationDrawer", "Home");
            listener.navigate(Destination.HOME);
        } else if (v == libraryButton) {
            AnalyticsTracker.trackEventWithLabel(context, "Navigation", "NavigationDrawer", "Library");
            listener.navigate(Destination.LIBRARY);
        } else if (v == bookmarksButton) {
            AnalyticsTracker.trackEventWithLabel(context, "Navigation", "NavigationDrawer", "Bookmarks");
            listener.navigate(Destination.BOOKMARKS);
        }
        // Runs for every click, so a view other than the three items still closes the drawers
        // without navigating.
        drawerLayout.closeDrawers();
    }

    /**
     * In this class only HOME, LIBRARY, BOOKMARKS, VOUCHER and CLOSED_DRAWER are produced, and
     * selectDestination highlights only the first three.
     */
    public enum Destination {
        HOME,
        LIBRARY,
        ON_DEVICE,
        BOOKMARKS,
        MY_POCKETMAGS,
        VOUCHER,
        SETTINGS,
        HELP,
        PRINT_SUB,
        LOGIN,
        RESTORE,
        CLOSED_DRAWER,
        OTHER}

    /**
     * Every item is reset before one is highlighted, so at most one item is highlighted at a time.
     * A destination such as VOUCHER leaves all three reset and enabled.
     */
    public void selectDestination(Destination nav) {
        // unselect all, highlight the correct item color and disable button
        resetItem(homeButton);
        resetItem(libraryButton);
        resetItem(bookmarksButton);

        // Elevation is set to zero on every call, whatever the destination.
        actionBar.setElevation(0f);

        switch (nav) {
            case HOME:
                highlightItem(homeButton);
                break;
            case LIBRARY:
                highlightItem(libraryButton);
                break;
            case BOOKMARKS:
                highlightItem(bookmarksButton);
                break;
            default:
                // nothing
        }
    }

    /**
     * The highlighted item is also disabled, so tapping the current section does not reach
     * onClick; resetItem enables it again.
     */
    protected void highlightItem(TextView button) {
            button.setTextColor(context.getResources().getColor(R.color.app_brand_colour));
            button.setEnabled(false);
            button.setBackgroundColor(context.getResources().getColor(R.color.home_navigation_drawer_item_bgr_selected));
    }

    @SuppressWarnings("deprecation")
    protected void resetItem(TextView button) {
        // get drawable
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};
        // Reads the theme's selectableItemBackground so a reset item gets the standard touch
        // feedback. The TypedArray is recycled right after the drawable is read.
        TypedArray ta = context.obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0);
        ta.recycle();

            button.setTextColor(context.getResources().getColor(R.color.navigation_drawer_text));
            button.setBackgroundDrawable(drawableFromTheme);
            button.setEnabled(true);
    }

    /**
     * Disabling locks the drawer closed and hides the drawer indicator. Re-enabling only sets the
     * flag; it does not unlock the drawer or show the indicator again.
     */
    public void setNavEnabled(boolean enabled) {
        this.navEnabled = enabled;
        if (!enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setDrawerIndicatorEnabled(false);
        }
    }

    private void updateUsername() {
        // The username is shown only when there is no stored account and login is offered.
        // In every other case it is blanked.
        if (!AccountManager2.hasStoredAccount(context) && AppParamPrefs.isVouchersAvailable(context)) {
            // Runs when AccountManager2 reports no stored account and AppParamPrefs reports
            // vouchers available. In that case the name comes from the account details.
            usernameText.setText(AccountManager2.getAccountDetails(context).getUsername());
        } else {
            usernameText.setText("");
        }
    }

    /**
     * Called on each drawer open, so these AppParamPrefs flags override the visibility chosen
     * during setup, including the restore button that setupVoucherButtons hid.
     */
    private void updateButtonVisibility() {
        voucherButton.setVisibility(AppParamPrefs.isVoucherEnabled(context) ? View.VISIBLE : View.GONE);
        restoreButton.setVisibility(AppParamPrefs.isShowPurchasing(context) ? View.VISIBLE : View.GONE);
        // Login is shown exactly when the ShowLogin flag is set. This overrides what setupLoginButton
        // chose.
        loginButton.setVisibility(!AppParamPrefs.isVouchersAvailable(context) ? View.GONE : View.VISIBLE);
    }
}
