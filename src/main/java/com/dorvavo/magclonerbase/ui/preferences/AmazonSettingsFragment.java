/*
 * Adds the Amazon preference resource ahead of the shared settings, then on every resume adjusts
 * the account link and partner opt-in rows from the stored account details. It also hooks the
 * "amazonid" row to a dialog. That dialog shows the account's user GUID in an edit field and has a
 * single OK button that only dismisses it.
 */
package com.dorvavo.magclonerbase.ui.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerreader.account.AccountManager2;

public class AmazonSettingsFragment extends BaseSettingsFragment {

    @Override
    protected void addPreferences() {
        // The Amazon resource is added before super adds the notification and general resources,
        // so its rows come first on the screen.
        addPreferencesFromResource(R.xml.settings_amazon);
        super.addPreferences();
    }

    @Override
    public void refreshState() {
        AccountManager2.AccountDetails details = AccountManager2.getAccountDetails(context);

        // Update linkAccountPref summary
        if (!details.getUsername().equals(details.getUserGuid())) {
            linkAccountPref.setEnabled(false);
            String summary = getString(R.string.settings_account_linked_to) + " " + details.getUsername();
            linkAccountPref.setSummary(summary);
        } else {
            optInPartnerPref.setEnabled(false);
        }

        Preference viewAmazonId = findPreference("amazonid");
        // The listener is set again on every resume. Returning false leaves the click unconsumed,
        // so default preference handling still runs after the dialog opens.
        viewAmazonId.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showAmazonIdDialog();
                return false;
            }
        });
    }

    private void showAmazonIdDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.amazon_app_id));

            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.dialog_settings_amazonid, null);

            EditText et = (EditText) v.findViewById(R.id.settings_amazonid_edittext);
            // The GUID is read fresh each time the dialog opens, so it reflects the account at
            // that moment rather than at resume.
            String amazonId = AccountManager2.getAccountDetails(context).getUserGuid();
            et.setText(amazonId);

            builder.setView(v);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {

        }
    }
}
