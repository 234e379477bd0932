/*
 * Activity shown as a dialog that hosts the login and registration form and hands its views to
 * LoginFormController, which runs the steps and reports back through the listener methods here.
 * onCreate must find the views before building the controller, because the controller receives the
 * view references. A successful login or registration clears the last-read issue store, shows a
 * confirmation and returns result 3008. The print subscription button returns 3007, and missing
 * user details close the popup with no result. When AppHelper.isPocketmagsApp is false, it also
 * asks the store API whether the title has a print subscription and reveals that button only if
 * so.
 */
package com.dorvavo.magclonerbase.ui.popups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerbase.login.LoginFormController;
import com.dorvavo.magclonerreader.datamodel.Magazine;
import com.dorvavo.magclonerreader.datamodel.v5.GetPrintSubs;
import com.dorvavo.magclonerreader.reader.utils.LastReadIssueStore;
import com.dorvavo.magclonerreader.ui.PopupBase;
import com.dorvavo.magclonerreader.util.AppHelper;
import com.dorvavo.magclonerreader.util.DeviceUtils;

/**
 * Show the Login form as a popup activity window instead of full-screen
 */
public class PopupLoginRegister extends PopupBase implements LoginFormController.LoginFormListener {

    private LoginFormController flow;
    private TextView passwordLabel;
    private AutoCompleteTextView emailField;
    private EditText password1Field;
    private EditText password2Field;
    private Button nextButton;
    private LinearLayout passwordContainer;
    private View loadingView;
    private Context context;
    private Button printSubButton;
    private RadioButton newAccountRadio;
    private RadioButton existingAccountRadio;
    private TextView radioTitle;
    private TextView passwordDescription;
    private Button forgotPasswordButton;

    /**
     * Start the popup from an Activity
     */
    public static void show(Activity activity) {
        // Both start methods use request code 1001, so the caller sees 3007, 3008 or a cancel
        // under that code.
        activity.startActivityForResult(new Intent(activity, PopupLoginRegister.class), 1001);
    }

    /**
     * Start the popup from a Fragment
     */
    public static void start(Fragment fragment) {
        fragment.startActivityForResult(new Intent(fragment.getActivity(), PopupLoginRegister.class), 1001);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_popup_loginregister);

        // Only small screens switch to the large dialog layout.
        if (DeviceUtils.isSmallScreen(this)) {
            setLargeDialogLayout();
        }

        setUpToolbar();

        // context must be set before initViews, because the isPocketmagsApp check and
        // loadPrintSubscription inside it read this field.
        context = this;
        initViews();

        // Built last because it takes the view references that initViews assigned; built earlier,
        // it would receive nulls.
        flow = new LoginFormController(
                context,
                this,
                emailField,
                passwordLabel,
                password1Field,
                password2Field,
                nextButton,
                passwordContainer,
                true,
                newAccountRadio,
                existingAccountRadio,
                radioTitle,
                passwordDescription,
                forgotPasswordButton);
    }

    private void initViews() {

        passwordLabel = (TextView) findViewById(R.id.login_textview_password);
        emailField = (AutoCompleteTextView) findViewById(R.id.login_auto_complete_email);
        password1Field = (EditText) findViewById(R.id.login_edittext_password1);
        password2Field = (EditText) findViewById(R.id.login_edittext_password2);
        nextButton = (Button) findViewById(R.id.login_button_nextstep);
        passwordContainer = (LinearLayout) findViewById(R.id.login_lin_account_password);
        loadingView = findViewById(R.id.login_loading_screen);

        printSubButton = (Button) findViewById(R.id.login_button_print_sub);
        printSubButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Returns 3007 with no data and closes the popup.
                setResult(3007);
                finish();
            }
        });

        // Only check for hasPrint if not pocket mags
        if (!AppHelper.isPocketmagsApp(context)) {
            // The request starts before the remaining views are looked up, but printSubButton,
            // which the response handler changes, is already assigned.
            loadPrintSubscription();
        }

        newAccountRadio = (RadioButton) findViewById(R.id.login_radio_new);
        existingAccountRadio = (RadioButton) findViewById(R.id.login_radio_existing);
        radioTitle = (TextView) findViewById(R.id.login_radio_title);
        passwordDescription = (TextView) findViewById(R.id.login_textview_password_description);
        forgotPasswordButton = (Button) findViewById(R.id.login_button_forgotten_password);

        TextView terms = (TextView) findViewById(R.id.login_terms_textview);
        terms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Client details missing, fallback
     */
    @Override
    public void onUserDetailsMissing() {

        // Closes without setting a result, so the caller sees RESULT_CANCELED.
        finish();
    }

    @Override
    public void onLoggedIn(boolean showStep) {

        // Clear last read issues
        LastReadIssueStore.clear(context);

        if (flow != null) {

            // Only the ENTER_PASSWORD_LOGIN step gets the login message; every other step gets the
            // registration message.
            int message = flow.getLoginStep() == LoginFormController.LoginStep.ENTER_PASSWORD_LOGIN ?
                    R.string.login_success : R.string.registration_success;

            // Show dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setCancelable(true);

            AlertDialog alert = builder.create();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            alert.show();
        }

        // 3008 is returned whether or not a confirmation was shown.
        setResult(3008);
        if (flow == null) {
            finish();
        }
    }

    @Override
    public void onTitleChanged(int step) {
    }

    @Override
    public void showProgress() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Show the print subscription button if the user has a print subscription
     */
    private void loadPrintSubscription() {

        // The title GUID sent to the API comes from the magazine that AppHelper builds for this
        // app.
        Magazine magazine = AppHelper.createMagazine(context);

        MagazineStoreApi.getInstance(context).fetchPrintSubscriptions(context,
                magazine.getTitleGuid(), new Response.Listener<GetPrintSubs>() {

                    @Override
                    public void onResponse(GetPrintSubs response) {

                        // A null response, a null value or a false flag leaves the button as the
                        // layout defines it; this handler only ever makes it visible and never
                        // hides it.
                        if (response != null && response.value != null && response.value.HasPrintSubscription) {
                            printSubButton.setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {

                    // Failures are ignored, so the print subscription button keeps its layout
                    // visibility.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Do nothing
                    }
                });
    }
}
