/*
 * Shared base for the settings screens. onCreate adds the preference XML, binds click and change
 * listeners, sets up the storage location row and removes the developer category, in that order,
 * because each step looks up preferences or fields that an earlier step created. onResume calls
 * the subclass's refreshState and, when there is no stored account and this is not the Pocketmags
 * app, fetches the issue-notification state from the store API. Opt-in changes only set a flag,
 * and onPause then sends both opt-in values. Choosing a storage location opens a progress dialog;
 * moveStorage then drives StorageManager, whose listener callbacks set the file total and advance
 * the percentage.
 */
package com.dorvavo.magclonerbase.ui.preferences;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.ui.activities.ActivityPmEmailNotifications;
import com.dorvavo.magclonerbase.responses.SubscriptionResponse;
import com.dorvavo.magclonerbase.ui.activities.ActivityAbout;
import com.dorvavo.magclonerbase.ui.popups.PopupLoginRegister;
import com.dorvavo.magclonerreader.downloaders.storage.StorageManager;
import com.dorvavo.magclonerreader.downloaders.storage.StorageLocations;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceFeatures;
import com.dorvavo.magclonerreader.util.DialogHelper;
import com.dorvavo.magclonerreader.util.Logger;
import com.dorvavo.magclonerreader.ui.ActivityWebView;

import java.util.ArrayList;

public abstract class BaseSettingsFragment extends PreferenceFragment {

    private static final String TAG = "BaseSettingsFragmnent";

    //URL links
    private static final String TERMS_URL = "https://www.readerstore.example/terms.aspx";
    private static final String PRIVACY_URL = "https://www.readerstore.example/privacy.aspx";

    private static final int MAX_LOCATIONS = 7;

    /**
     * The hosting activity, assigned in onCreate before any preference is added; every listener
     * and dialog below builds on it.
     */
    protected Context context;
    protected PreferenceScreen screen;

    /**
     * Set by either opt-in change listener. Nothing in this class clears it, so once set, every
     * later onPause resends both opt-in values.
     */
    protected boolean settingsChanged = false;

    /**
     * Candidate storage directories from StorageLocations, filled by setupStorageLocation and read
     * by the storage dialog and by moveStorage. Path i sits on dialog row i from KitKat on, and on
     * row i+1 before.
     */
    private ArrayList<String> storagePaths;

    protected Preference linkAccountPref;
    protected CheckBoxPreference optInPublishersPref;
    protected CheckBoxPreference optInPartnerPref;
    private CheckBoxPreference issueNotificationsPref;
    private Preference pmNotificationsPref;

    private int sequence = 0;

    private Toast toast;
    private ProgressDialog progressDialog;
    /**
     * File count reported by the move listener; it is the denominator for the progress percentage.
     */
    private int totalFiles;
    /**
     * Files copied so far in the current move. showMoveProgress resets it to zero.
     */
    private int movedCount;

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);
        // context must be set before addPreferences, because its Pocketmags check reads it.
        context = getActivity();

        addPreferences();
        bindPreferences();
        bindListeners();
        setupStorageLocation();
        removeDeveloperOptions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so account-dependent rows are re-evaluated each time the screen
        // comes back to the foreground.
        refreshState();
        syncIssueNotifications();
    }

    protected void addPreferences() {
        // The notification resource depends on whether this is the Pocketmags app, and
        // settings_all always follows it. Subclasses that override this and add their own resource
        // before calling super get their rows placed first.
        if (AppHelper.isPocketmagsApp(context)) {
            addPreferencesFromResource(R.xml.settings_notifications_pocketmags);
        } else {
            addPreferencesFromResource(R.xml.settings_notifications_branded);
        }
        addPreferencesFromResource(R.xml.settings_all);
    }

    protected void bindPreferences() {
        // The root screen is found by the settings title string used as a key.
        // removeDeveloperOptions later removes the developer category from it.
        screen = (PreferenceScreen) findPreference(getResources().getString(R.string.settings_title));

        // Open source info
        findPreference("opensource").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference arg0) {
                startActivity(new Intent(context, ActivityAbout.class));
                return true;
            }
        });

        // Terms and Conditions
        findPreference("tos").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ActivityWebView.openUrl(getActivity(), TERMS_URL);
                return true;
            }
        });

        // Privacy policy
        findPreference("privacy").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                ActivityWebView.openUrl(getActivity(), PRIVACY_URL);
                return true;
            }
        });

        // Application version
        findPreference("about").setSummary("4.13.3");

        // Developer mode
        final CheckBoxPreference developerMode = (CheckBoxPreference) findPreference("prefsdevelopermode");
        // onPreferenceChange runs before the new value is stored, so isChecked still reports the
        // old state. The update alert therefore appears only when developer mode is being switched
        // on.
        developerMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (!developerMode.isChecked()) {
                    DialogHelper.showUpdateAlert(context);
                }
                return true;
            }
        });

        // Account
        linkAccountPref = findPreference("linkaccount");
        linkAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                PopupLoginRegister.show(getActivity());
                return true;
            }
        });

        // Opt ins
        optInPublishersPref = (CheckBoxPreference) findPreference("optinpublishers");
        optInPartnerPref = (CheckBoxPreference) findPreference("optinpartner");

        // Google analytics
        final CheckBoxPreference analytics = (CheckBoxPreference) findPreference("prefsenableanalytics");
        // The analytics, rate and notification rows are null-checked, so the loaded resources can
        // leave them out. The fixed rows, developer, link and opt-in rows above are used without a
        // check and must exist.
        if (analytics != null) {
            analytics.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // isChecked still holds the pre-change state here, so the negation is the
                    // value the checkbox is moving to.
                    GoogleAnalytics.getInstance(context).b(!analytics.isChecked());
                    return true;
                }
            });
        }

        // Rate the app
        Preference rate = findPreference("rate");
        if (rate != null) {
            rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AppHelper.openStoreListing(context, context.getPackageName());
                    AnalyticsTracker.getInstance(context).trackRateApp();
                    return true;
                }
            });
        }

        // Email notifications
        issueNotificationsPref = (CheckBoxPreference) findPreference("issuenotifications");
        pmNotificationsPref = findPreference("pmissuenotifications");
    }

    /**
     * Dynamically bind listeners
     */
    private void bindListeners() {

        // Disable opt in preferences for existing users
        if (AccountManager2.hasStoredAccount(context)) {
            optInPublishersPref.setEnabled(false);
            optInPartnerPref.setEnabled(false);
        }

        // The change is not sent right away. The flag defers a single upload of both values to
        // onPause.
        optInPublishersPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsChanged = true;
                return true;
            }
        });

        optInPartnerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                settingsChanged = true;
                return true;
            }
        });

        if (issueNotificationsPref != null) {
            issueNotificationsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean saveSetting;
                    // With a stored account, the change is refused and a login dialog is shown;
                    // returning false keeps the old checkbox state. Otherwise the new value is
                    // sent to the store API for this title and accepted locally at once, with the
                    // response and any error ignored.
                    if (AccountManager2.hasStoredAccount(context)) {
                        showLoginDialog();
                        saveSetting = false;
                    } else {
                        MagazineStoreApi.getInstance(context).setIssueNotification(context, AppHelper.getTitleName(context), (boolean) newValue, new Response.Listener<SubscriptionResponse>() {
                            @Override
                            public void onResponse(SubscriptionResponse getIssueNotification) {}
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {}
                        });
                        saveSetting = true;
                    }
                    return saveSetting;
                }
            });
        }

        if (pmNotificationsPref != null) {
            pmNotificationsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Uses the same account gate as the issue checkbox: a stored account gets the
                    // login dialog, otherwise the email notification screen opens. Returning false
                    // leaves further click handling to the framework.
                    if (AccountManager2.hasStoredAccount(context)) {
                        showLoginDialog();
                    } else {
                        ActivityPmEmailNotifications.launch(context);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Sync issue notification preference
     */
    private void syncIssueNotifications() {
        // The server's active flag overwrites the checkbox. A null flag reads as unchecked, and an
        // error or an empty response leaves the checkbox as it was.
        if (!AccountManager2.hasStoredAccount(context) && !AppHelper.isPocketmagsApp(context)) {
            MagazineStoreApi.getInstance(context).fetchIssueNotification(context, AppHelper.getTitleName(context), new Response.Listener<SubscriptionResponse>() {
                @Override
                public void onResponse(SubscriptionResponse getIssueNotification) {
                    if (issueNotificationsPref != null && getIssueNotification != null && getIssueNotification.subscription != null) {
                        Boolean active = getIssueNotification.subscription.getActive();
                        issueNotificationsPref.setChecked((active != null) ? active : false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {}
            });

        }
    }

    /**
     * Display a login dialog
     */
    public void showLoginDialog() {
        // Show login dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // OK opens the login/register popup; cancelling just closes the dialog with no other
        // effect.
        builder.setMessage(R.string.settings_login_email_notifications)
                .setTitle(R.string.login)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PopupLoginRegister.show(getActivity());
                    }
                })
                .setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void placeholder() {
        // Do nothing
    }

    /**
     * Refresh the preferences each time the fragment resumes
     */
    public abstract void refreshState();

    /**
     * Remove options for developers
     */
    private void removeDeveloperOptions() {
        // The category is found by its title string and removed unconditionally in onCreate, so
        // the developer mode row bound earlier is not shown on screen.
        PreferenceCategory devOps = (PreferenceCategory) findPreference(getResources().getString(R.string.settings_developer_options));
        screen.removePreference(devOps);
    }

    /**
     * Setup the storage location setting
     */
    private void setupStorageLocation() {
        Preference storageLocations = findPreference("storagelocation");
        try {
            // If the two paths are equal, data lives in the app's default files directory;
            // bindStorageSummary uses this comparison to choose the summary.
            String currentLocation = StorageManager.getStorageRoot(context).getPath();
            String defaultLocation = StorageManager.getFilesBaseDir(context).getPath();

            // Get a list of possible storage locations
            if (DeviceFeatures.isKitKatOrLater()) {
                storagePaths = StorageLocations.getExternalDirs(context);
                if (storagePaths.size() > 1) {
                    bindStorageSummary(storageLocations, currentLocation, defaultLocation, true);
                } else {
                    hideStorageLocation(storageLocations);
                }
            } else {
                storagePaths = StorageLocations.getExternalDirs();
                if (storagePaths == null || storagePaths.isEmpty()) {
                    hideStorageLocation(storageLocations);
                } else {
                    bindStorageSummary(storageLocations, currentLocation, defaultLocation, false);
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            hideStorageLocation(storageLocations);
        }
    }

    /**
     * Show summary information for storage locations
     */
    private void bindStorageSummary(Preference storageLocations, String currentLocation, String defaultLocation, final boolean isMinKitKat) {
        // Display summary information
        if (currentLocation.equals(defaultLocation)) {
            storageLocations.setSummary(R.string.prefs_storage_location_internal);
        } else {
            storageLocations.setSummary(R.string.prefs_storage_location_external);
        }
        // Show dialog on click
        storageLocations.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // isMinKitKat is captured here, so the dialog uses the same mapping of rows to
                // paths that this check chose.
                showStorageDialog(isMinKitKat);
                return true;
            }
        });
    }

    /**
     * Removes the row from the general category when that category exists. If the current root
     * differs from the default files directory, it also moves the data back there with no
     * listener, so no progress dialog is shown.
     */
    private void hideStorageLocation(Preference storageLocations) {
        // No other storage locations available
        PreferenceCategory category = (PreferenceCategory) findPreference("general_category");
        if (category != null) {
            category.removePreference(storageLocations);
        }

        try {
            // Move from external to default internal location
            if (!StorageManager.getFilesBaseDir(context).getPath().equals(StorageManager.getStorageRoot(context).getPath())) {
                StorageManager.moveStorageLocation(context, StorageManager.getFilesBaseDir(context).toString(), null);
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Display the storage locations dialog
     */
    protected void showStorageDialog(final boolean isMinKitKat) {
        // Example: before KitKat with 2 external paths, items has 3 rows: internal, external,
        // external 2. From KitKat on with 3 paths it also has 3 rows, and path i is on row i.
        int maxLocations = storagePaths.size();
        int internalStorageLocation = (isMinKitKat) ? 0 : 1;
        String items[] = new String[maxLocations + internalStorageLocation];

        // Display name
        for (int i = 0; i < maxLocations + internalStorageLocation; i++) {
            if (i == 0) {
                items[i] = getString(R.string.prefs_storage_location_internal);
            } else if (i == 1) {
                items[i] = getString(R.string.prefs_storage_location_external);
            } else {
                items[i] = getString(R.string.prefs_storage_location_external) + " " + i;
            }
        }

        // Pick the current location
        int selected = 0;
        // The first path that the current root starts with is preselected, shifted down one row
        // before KitKat. If no path matches, row 0 (internal) stays selected.
        for (int i = 0; i < maxLocations; i++) {
            if (StorageManager.getStorageRoot(getActivity()) != null && StorageManager.getStorageRoot(getActivity()).getPath().startsWith(storagePaths.get(i))) {
                selected = (isMinKitKat) ? i : i + 1;
                break;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.prefs_storage_location_choose)
                // Choose current location from list
                .setSingleChoiceItems(items, selected, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showMoveProgress();
                        // Subtracting the offset turns row 0 before KitKat into -1, which
                        // moveStorage treats as the internal directory. setupStorageLocation then
                        // rebuilds storagePaths and the summary from the storage root as it stands
                        // right after the move is started.
                        moveStorage(storagePaths, which - ((isMinKitKat) ? 0 : 1));
                        setupStorageLocation();
                        dialog.dismiss();
                    }
                });

        builder.create();
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (settingsChanged) {
            try {

                MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);
                // Both checkbox values are sent together with the registration id, whichever one
                // changed. Any exception is only printed, and the flag stays set.
                dataVolley.sendOptIn(context, AppPreferences.getRegistrationId(context), optInPublishersPref.isChecked(), optInPartnerPref.isChecked());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void moveStorage(ArrayList<String> externalPaths, int which) {
        // Determine the correct location
        String newLocation;
        // Any negative index selects the app's default files directory instead of an entry from
        // the list.
        if (which > -1) {
            newLocation = externalPaths.get(which);
        } else {
            // Internal
            newLocation = StorageManager.getFilesBaseDir(context).getPath();
        }
        String oldLocation = StorageManager.getStorageRoot(context).getPath();

        if (newLocation.equals(oldLocation)) {
            Logger.verbose("Settings", "storage location hasn't changed");
            // Nothing will be moved, so close the progress dialog
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else {
            Logger.verbose("Settings", "moving to: " + newLocation);
            // updateMoveProgress divides by totalFiles, which setMoveTotal sets from
            // onFilesCounted. onFinished and onFailed both just close the same progress dialog.
            StorageManager.moveStorageLocation(context, newLocation, new StorageManager.StorageMoveListener() {
                @Override
                public void onFileCopied() {
                    Logger.verbose("BaseSettingsFragmnent", "Update file move progress");
                    // Each copied file adds one to movedCount, and the dialog then shows the new
                    // percentage.
                    updateMoveProgress(1);
                }

                @Override
                public void onFinished() {
                    Logger.verbose("BaseSettingsFragmnent", "On move complete");
                    progressDialog.dismiss();
                }

                @Override
                public void onFailed(Exception ex) {
                    Logger.verbose("BaseSettingsFragmnent", "On error");
                    progressDialog.dismiss();
                }

                @Override
                public void onFilesCounted(int count) {
                    Logger.verbose("BaseSettingsFragmnent", "Found " + count + " files to move");
                    // Update the progress bar
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            setMoveTotal(count);
                        }
                    });
                }
            });
        }
    }

    /**
     * Display a progress bar for the move
     */
    private void showMoveProgress() {
        // Prepare the dialog
        movedCount = 0;
        // A new dialog replaces the field for each move. It starts indeterminate and cannot be
        // cancelled by the user; setMoveTotal switches it to a determinate scale once the file
        // count is known.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.prefs_storage_moving_data));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        // Show the dialog
        progressDialog.show();
    }

    private void setMoveTotal(int totalFiles) {
        this.totalFiles = totalFiles;
        // Turn off the indeterminate mode
        progressDialog.setIndeterminate(false);
        // The maximum is 100 rather than the file count because updateMoveProgress reports a
        // percentage.
        progressDialog.setMax(100);
    }

    private void updateMoveProgress(int progress) {
        movedCount = movedCount + progress;
        // Example: 3 of 8 files copied gives 37.5, shown as 37. movedCount is reset when the
        // progress dialog is shown for each move.
        double percent = ((double) movedCount / totalFiles) * 100;
        progressDialog.setProgress((int) percent);
    }
}
