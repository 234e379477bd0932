/*
 * Collects an email and password, logs in through MagazineStoreApi and then moves the user on. The
 * editor's Done action and the login button both run the same path. Empty fields, an error or an
 * unsuccessful response all show the same error dialog. A successful response is saved with
 * AccountManager2, and openLibraryIssues then decides where to go. Tablets and phones get
 * different layouts, and the register button is wired only when the layout has one.
 */
package com.dorvavo.magclonerbase.pm.readonly;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.pm.ui.fragments.PmBaseFragment;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DialogHelper;

public class ReadOnlyLoginFragment extends PmBaseFragment {

    /**
     * Both fields are bound in bindViews during onCreateView, so a login needs the view to exist.
     */
    private EditText emailField;
    private EditText passwordField;


    /**
     * Returns a new fragment with no arguments set.
     */
    public static ReadOnlyLoginFragment setupSuggestions() {
        ReadOnlyLoginFragment fragment = new ReadOnlyLoginFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // Both layouts must contain the email, password and login button ids, because bindViews
        // looks them up without null checks.
        if (AppHelper.isTablet(getContext())){
            v = inflater.inflate(R.layout.fragment_proofing_login, container, false);
        }
        else{
            v = inflater.inflate(R.layout.pm_readonly_login, container, false);
        }

        bindViews(v);

        return v;
    }

    private void bindViews(View v) {
        emailField = (EditText) v.findViewById(R.id.readOnlyLoginEmail);

        passwordField = (EditText) v.findViewById(R.id.readOnlyLoginPassword);

        passwordField
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;

                        // Only the Done action hides the keyboard and submits; any other action
                        // returns false, so the system still handles it.
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            InputMethodManager inputManager = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.hideSoftInputFromWindow(passwordField
                                    .getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                            loadMagazinesForPrefix();
                            handled = true;
                        }
                        return handled;
                    }
                });

        v.findViewById(R.id.readOnlyLoginButton)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadMagazinesForPrefix();
                    }
                });

        Button registerNotice = (Button) v.findViewById(R.id.readOnlyLoginButtonRegister);

        // The register button is looked up but wired only when the inflated layout contains it.
        if (registerNotice != null) {
            registerNotice.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Uri uri = Uri.parse("https://www.newsstand.example");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });
        }
    }

    private void loadMagazinesForPrefix() {
        // The check uses the raw length, so a field holding only spaces counts as filled in.
        if (emailField.getText().length() == 0 || passwordField.getText().length() == 0) {
            showMissingDetailsDialog();
        } else {
            // Both callbacks dismiss this progress dialog first, before any other check.
            DialogHelper.showLoadingProgress(getActivity());

            MagazineStoreApi api = MagazineStoreApi.getInstance(getActivity());
            api.login(getActivity(), emailField.getText().toString(),
                    passwordField
                            .getText()
                            .toString(),
                    new Response.Listener<GetLogin>() {

                        @Override public void onResponse(GetLogin response) {
                            DialogHelper.dismissProgress();

                            // If the fragment was detached while the request ran, the result is
                            // dropped here without saving the login.
                            if (getActivity() == null) {
                                return;
                            }

                            // A login succeeds only when the response is present, flagged as
                            // success and carries a value; anything else gets the same dialog as
                            // empty fields.
                            if (response == null || !response.success || response.value == null) {
                                showMissingDetailsDialog();
                            } else {
                                // The login is saved before navigating, so the next
                                // ActivityReadOnlyHome start sees a logged-in account.
                                AccountManager2.saveLogin(getActivity(), response);

                                openLibraryIssues();

                            }
                        }
                    },
                    new Response.ErrorListener() {

                        @Override public void onErrorResponse(VolleyError error) {
                            DialogHelper.dismissProgress();

                            if (getActivity() == null) {
                                return;
                            }

                            // Request errors reuse the same dialog as empty fields or a rejected
                            // login.
                            showMissingDetailsDialog();
                        }
                    });
        }

    }

    private void showMissingDetailsDialog() {
        // Builds on getActivity(), so it must run while the fragment is attached; the OK button
        // only closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder
                .setMessage(
                        R.string.account_create_missing_details)
                .setTitle(R.string.error)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void openLibraryIssues() {
        // A store app reports the login to the host through onLoggedIn(false). A tablet opens the
        // app's own magazine in PMLibraryIssues and finishes the host. In any other case nothing
        // navigates, and this fragment stays on screen.
        if (AppHelper.isStoreApp(context)) {
            pmActivity.onLoggedIn(false);
        }
        else if (AppHelper.isTablet(context)){
            Magazine magazine = AppHelper.createMagazine(context);
            PMLibraryIssues.startIssues(getActivity(), magazine, null);
            getActivity().finish();
        }
    }
}
