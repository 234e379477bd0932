/*
 * Runs a step-by-step email and password form over views handed in by the caller, reporting every
 * outcome through LoginFormListener. The form starts at ENTER_EMAIL; checkIsUser then moves it to
 * ENTER_PASSWORD_LOGIN for a known email or ENTER_PASSWORD_REGISTER for a new one. A login chains
 * login, linkAccounts and signInWithDeviceId; a registration chains registerAccount and
 * signInWithDeviceId, and both save the result with AccountManager2 before onLoggedIn(true).
 * loginStep is the shared state that next-button presses, keyboard actions and the account radios
 * all read and change. In home-page mode email and password appear together and radios choose
 * between existing and new accounts.
 */
package com.dorvavo.magclonerbase.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.disastersurvival.R;
import com.dorvavo.magclonerbase.analytics.AnalyticsTracker;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.features.FeatureFlags;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.account.AccountManager2;

public class LoginFormController implements View.OnClickListener {

    /**
     * May be called from inside the constructor through checkExistingUser, so it must be ready to
     * handle callbacks before this object is fully built.
     */
    private LoginFormListener listener;

    public enum LoginStep {
        ENTER_EMAIL,
        ENTER_PASSWORD_LOGIN,
        ENTER_PASSWORD_REGISTER
    }

    /**
     * Null until checkExistingUser picks ENTER_EMAIL or home-page mode opens the password step;
     * while null, next-button presses and password keyboard actions do nothing.
     */
    private LoginStep loginStep;

    private Context context;

    private AutoCompleteTextView emailField;
    private EditText confirmPasswordField;
    private EditText passwordField;
    private Button nextButton;
    private TextView passwordTextView;
    private TextView passwordDescription;
    private LinearLayout passwordLayout;
    private Button forgotPasswordButton;
    /**
     * In home-page mode both radios and radioTitle must be non-null, because onClick and
     * requestEmailCheck use them without null checks.
     */
    private final boolean isHomePageLogin;
    private RadioButton newAccountRadio;
    private RadioButton existingAccountRadio;
    private final TextView radioTitle;

    public LoginFormController(Context context, LoginFormListener loginListener,
                               AutoCompleteTextView editTextEmail,
                               TextView textViewPassword, EditText editTextPassword,
                               EditText editTextConfirmPassword, Button buttonNext,
                               LinearLayout passwordLayout, boolean isHomePageLogin,
                               RadioButton radioNew, RadioButton radioExisting, TextView radioTextViewTitle,
                               TextView textViewPasswordDescription, Button buttonForgottenPassword) {
        this.context = context;
        this.listener = loginListener;
        this.emailField = editTextEmail;
        this.passwordTextView = textViewPassword;
        this.passwordField = editTextPassword;
        this.confirmPasswordField = editTextConfirmPassword;
        this.nextButton = buttonNext;
        this.passwordLayout = passwordLayout;
        this.newAccountRadio = radioNew;
        this.existingAccountRadio = radioExisting;
        this.radioTitle = radioTextViewTitle;
        this.passwordDescription = textViewPasswordDescription;
        this.forgotPasswordButton = buttonForgottenPassword;
        this.isHomePageLogin = isHomePageLogin;

        nextButton.setOnClickListener(this);

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionid, KeyEvent arg2) {

                boolean handled = false;
                // Outside home-page mode the keyboard's next key runs the same server email check
                // as the next button, so the user can advance without tapping it.
                if (actionid == EditorInfo.IME_ACTION_NEXT) {
                    if (isHomePageLogin) {
                        //Move focus to password field
                        passwordField.requestFocus();
                    } else {
                        requestEmailCheck();
                    }
                    handled = true;
                }
                return handled; // return true if the callback consumed the action
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Each keyboard action only applies in its own step: done submits a login and next
                // moves to the confirm field during registration; these match the IME options the
                // two step methods set on the password field.
                if ((actionId == EditorInfo.IME_ACTION_DONE) && loginStep == LoginStep.ENTER_PASSWORD_LOGIN) {
                    onClick(nextButton);
                    handled = true;
                } else if ((actionId == EditorInfo.IME_ACTION_NEXT) && loginStep == LoginStep.ENTER_PASSWORD_REGISTER) {
                    confirmPasswordField.requestFocus();
                    handled = true;
                }
                return handled; // return true if the callback consumed the action
            }
        });

        confirmPasswordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Done always submits a registration; the confirm field is hidden in the login
                // step, so in practice this fires only while registering.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitRegistration();
                    handled = true;
                }
                return handled; // return true if the callback consumed the action
            }
        });


        // Radios are wired only when both exist; forms without them go straight through the email
        // check.
        if (existingAccountRadio != null && newAccountRadio != null) {
            existingAccountRadio.setOnClickListener(this);
            newAccountRadio.setOnClickListener(this);
        }

        onSetupComplete();

        //check for existing login
        checkExistingUser();

        // Runs after checkExistingUser and overrides parts of showLoginPasswordStep: the email
        // field it disabled is re-enabled and focused, and its login button text is replaced, so
        // email and password can be typed together.
        if (isHomePageLogin) {
            showLoginPasswordStep();
            emailField.setEnabled(true);
            emailField.requestFocus();
            nextButton.setText(R.string.gift_button_next_step);
        }

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                // An empty email only shows a prompt; otherwise a recovery request goes out and
                // the sent toast shows at once, since the request takes no callback and its result
                // is never checked.
                if (emailField.getText().toString().equals("")) {
                    message = LoginFormController.this.context.getString(R.string.login_enter_email_address);
                } else {
                    message = LoginFormController.this.context.getString(R.string.login_forgotten_password_sent);
                    MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(LoginFormController.this.context);
                    dataVolley.requestPasswordRecovery(LoginFormController.this.context, emailField.getText().toString());
                }
                Toast.makeText(LoginFormController.this.context, message, Toast.LENGTH_LONG).show();
            }
        });

    }

    private void onSetupComplete() {

    }

    /**
     * Missing details call onUserDetailsMissing; details not belonging to the current user end the
     * form with onLoggedIn(false) unless FeatureFlags.isOptionTwo() is set, in which case the
     * email step starts just as for a current user.
     */
    private void checkExistingUser() {

        AccountManager2.AccountDetails userDetails = AccountManager2.getAccountDetails(context);

        if (userDetails == null) {
            listener.onUserDetailsMissing();
        } else if (!userDetails.isCurrentUser(context) && !FeatureFlags.isOptionTwo()) {
            listener.onLoggedIn(false);
        } else {
            loginStep = LoginStep.ENTER_EMAIL;
            //show enter email step
        }
    }

    @Override
    public void onClick(View button) {

        if (button == nextButton) {
            if (loginStep == LoginStep.ENTER_EMAIL) {
                // In home-page mode with the existing-account radio checked, the password field is
                // already shown, so next only moves focus instead of checking the email.
                if (isHomePageLogin && existingAccountRadio.isChecked()) {
                    //Are just showing the password field
                    passwordField.requestFocus();
                } else {
                    requestEmailCheck();
                }
            } else if (loginStep == LoginStep.ENTER_PASSWORD_LOGIN) {
                submitLogin();
            } else if (loginStep == LoginStep.ENTER_PASSWORD_REGISTER) {
                submitRegistration();
            }
        } else if (button == existingAccountRadio) {
            //Show password box
            passwordField.setVisibility(View.VISIBLE);
            // Choosing an existing account jumps straight to the login step without a server email
            // check.
            loginStep = LoginStep.ENTER_PASSWORD_LOGIN;
        } else if (button == newAccountRadio) {
            //Hide password box
            passwordField.setVisibility(View.GONE);
            // Choosing a new account returns to the email step, so the next press runs the email
            // check and leads to the register step for an unknown email.
            loginStep = LoginStep.ENTER_EMAIL;

        }
    }

    /**
     * An empty email only shows a toast; otherwise progress is shown and hidden again on both the
     * success and error paths.
     */
    private void requestEmailCheck() {
        if (emailField.getText().toString().equals("")) {
            showToast(R.string.gift_error_missing_email);
        } else {
            listener.showProgress();

            MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);
            dataVolley.checkIsUser(context, emailField.getText().toString(), new Response.Listener<BaseJsonResponse>() {
                @Override
                public void onResponse(BaseJsonResponse baseJsonResponse) {
                    listener.hideProgress();
                    // success true means the email is already registered and leads to the login
                    // step; false leads to the register step.
                    if (baseJsonResponse.success) {
                        // email already registered
                        if (isHomePageLogin) {
                            existingAccountRadio.setVisibility(View.GONE);
                            newAccountRadio.setVisibility(View.GONE);
                            radioTitle.setVisibility(View.GONE);
                            passwordTextView.setVisibility(View.VISIBLE);
                            passwordDescription.setVisibility(View.VISIBLE);
                            passwordDescription.setText(context.getString(R.string.login_already_have_account));
                        }

                        showLoginPasswordStep();
                    } else {
                        if (isHomePageLogin) {
                            passwordDescription.setVisibility(View.VISIBLE);
                            passwordDescription.setText(context.getString(R.string.login_create_password_for_account));
                        }
                        showRegisterStep();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    listener.hideProgress();
                    // A failed request keeps the current step, so the user can press next again to
                    // retry.
                    showErrorMessage(R.string.error_login_generic);
                }
            });
        }
    }

    /**
     * Disables the email field so the email checked by the server cannot change before submitting,
     * and clears any earlier password.
     */
    private void showLoginPasswordStep() {

        loginStep = LoginStep.ENTER_PASSWORD_LOGIN;
        emailField.setEnabled(false);
        passwordLayout.setVisibility(View.VISIBLE);
        confirmPasswordField.setVisibility(View.GONE);
        passwordField.setVisibility(View.VISIBLE);
        passwordField.setText("");
        // Done on this field is what the password listener turns into a login submit in this step.
        passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        passwordTextView.setText(R.string.gift_enter_password);
        listener.onTitleChanged(R.string.gift_step2);
        passwordField.requestFocus();
        nextButton.setText(R.string.login);
        forgotPasswordButton.setVisibility(View.VISIBLE);
    }

    /**
     * The radios stop being useful once the email is known to be new, so they and their title are
     * hidden.
     */
    private void showRegisterStep() {
        if (existingAccountRadio != null && newAccountRadio != null) {
            existingAccountRadio.setVisibility(View.GONE);
            newAccountRadio.setVisibility(View.GONE);
            radioTitle.setVisibility(View.GONE);
        }

        loginStep = LoginStep.ENTER_PASSWORD_REGISTER;

        emailField.setEnabled(false);
        passwordTextView.setText(R.string.gift_create_password);
        passwordTextView.setVisibility(View.VISIBLE);
        passwordField.setVisibility(View.VISIBLE);
        passwordField.setText("");
        // Next on the password field chains to the confirm field, whose done key submits the
        // registration.
        passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        passwordLayout.setVisibility(View.VISIBLE);
        confirmPasswordField.setVisibility(View.VISIBLE);
        confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        listener.onTitleChanged(R.string.gift_step2_new);
        passwordField.requestFocus();
        nextButton.setText(R.string.register);

    }

    /**
     * Checks run in order: an empty password or confirmation shows the missing-password toast,
     * then a mismatch such as abc versus abd shows the mismatch toast, and only matching non-empty
     * values reach the server.
     */
    private void submitRegistration() {

        if (passwordField.getText().toString().equals("") || confirmPasswordField.getText().toString().equals("")) {
            showToast(R.string.gift_error_missing_password);
        } else if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
            showToast(R.string.gift_error_passwords_not_match);
        } else {
            listener.showProgress();
            final MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);

            // The two empty strings and two false flags are fixed for every registration from this
            // form; only the email and password come from the user.
            dataVolley.registerAccount(context, "", "", emailField.getText().toString(), passwordField.getText().toString(), false, false, new Response.Listener<BaseJsonResponse>() {
                @Override
                public void onResponse(BaseJsonResponse baseJsonResponse) {
                    if (baseJsonResponse != null && baseJsonResponse.success) {
                        AnalyticsTracker.getInstance(context).trackRegistration();
                        //unsubscribe
                        AppPreferences.setOptIn(context, false, false);
                        // Progress stays on through the second request and is hidden in every
                        // terminal branch, success or failure.
                        dataVolley.signInWithDeviceId(context, new Response.Listener<GetLogin>() {
                            @Override
                            public void onResponse(GetLogin getLogin) {
                                listener.hideProgress();

                                // Registration sign-in counts as successful only when success is
                                // set, unlike the login path below, which checks for a non-null
                                // value.
                                if (getLogin != null && getLogin.success) {
                                    AccountManager2.saveLogin(context, getLogin);
                                    listener.onLoggedIn(true);
                                } else {
                                    //Error
                                    showErrorMessage(R.string.error_register_generic);
                                }

                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                listener.hideProgress();
                                //Error
                                showErrorMessage(R.string.error_register_generic);
                            }
                        });
                    } else {
                        listener.hideProgress();
                        //Error
                        showErrorMessage(R.string.error_register_generic);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    listener.hideProgress();
                    //Error
                    showErrorMessage(R.string.error_register_generic);
                }
            });

        }

    }


    private void submitLogin() {

        if (passwordField.getText().toString().equals("")) {
            showToast(R.string.gift_error_missing_password);
        } else {
            listener.showProgress();

            final MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);
            // The password is checked by the store's login before the device is linked to the account.
            dataVolley.login(context, emailField.getText().toString(), passwordField.getText().toString(), new Response.Listener<GetLogin>() {
                @Override
                public void onResponse(GetLogin login) {
                    // A missing response or value means the email and password were rejected, and
                    // the chain stops before linking.
                    if (login == null || login.value == null) {
                        listener.hideProgress();
                        showErrorMessage(R.string.error_login_generic);
                        return;
                    }
                    // Links the device to the account by email; only after that does
                    // signInWithDeviceId fetch the login that gets saved.
                    dataVolley.linkAccounts(context, emailField.getText().toString(), new Response.Listener<BaseJsonResponse>() {
                        @Override
                        public void onResponse(BaseJsonResponse baseJsonResponse) {
                            if (baseJsonResponse != null && baseJsonResponse.success) {

                                AnalyticsTracker.getInstance(context).trackMergeAccounts();

                                Toast.makeText(context, R.string.account_signin_success, Toast.LENGTH_SHORT).show();

                                dataVolley.signInWithDeviceId(context, new Response.Listener<GetLogin>() {
                                    @Override
                                    public void onResponse(GetLogin getLogin) {
                                        listener.hideProgress();
                                        // A non-null value counts as success here; the login is
                                        // saved before onLoggedIn(true) so the listener sees the
                                        // new account.
                                        if (getLogin != null && getLogin.value != null) {

                                            AccountManager2.saveLogin(context, getLogin);
                                            listener.onLoggedIn(true);
                                        } else {
                                            showErrorMessage(R.string.error_login_generic);
                                        }

                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError volleyError) {
                                        showErrorMessage(R.string.error_login_generic);
                                        listener.hideProgress();
                                    }
                                });

                            } else {
                                showErrorMessage(R.string.error_login_generic);
                                listener.hideProgress();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            showErrorMessage(R.string.error_login_generic);
                            listener.hideProgress();
                        }
                    });
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    showErrorMessage(R.string.error_login_generic);
                    listener.hideProgress();
                }
            });
        }
    }

    public void showToast(int text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * The context must be able to host a dialog, such as an Activity, because the alert is shown
     * directly on it.
     */
    public void showAlert(String alertText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(alertText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showErrorMessage(int res) {
        showAlert(context.getString(res));
    }

    /**
     * May return null when checkExistingUser took a non-email branch outside home-page mode.
     */
    public LoginStep getLoginStep() {
        return loginStep;
    }

    public interface LoginFormListener {
        void onTitleChanged(int title);

        /**
         * false comes from checkExistingUser when an existing account ends the form; true follows
         * a completed login or registration.
         */
        void onLoggedIn(boolean newLogin);

        void onUserDetailsMissing();

        void showProgress();

        void hideProgress();
    }
}
