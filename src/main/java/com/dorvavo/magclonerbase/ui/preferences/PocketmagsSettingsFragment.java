package com.dorvavo.magclonerbase.ui.preferences;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.account.AccountManager2;

/**
 * Settings for the Google build: the shared preferences from the base class, with the linked
 * e-mail account shown on the account preference.
 */
public class PocketmagsSettingsFragment extends BaseSettingsFragment {

    @Override
    public void refreshState() {
        AccountManager2.AccountDetails details = AccountManager2.getAccountDetails(context);

        // The anonymous device account ("_temp") can still be linked; a linked account is shown.
        if (!AccountManager2.hasStoredAccount(context) && !details.getUsername().equals("")) {
            linkAccountPref.setEnabled(false);
            linkAccountPref.setSummary(getString(R.string.settings_account_linked_to) + " " + details.getUsername());
        }
    }
}
