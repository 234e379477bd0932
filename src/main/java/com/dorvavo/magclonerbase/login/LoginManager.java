/*
 * Signs the device in against the magazine store API and reports the outcome through a
 * LoginCallback. Tablets use only saved credentials. Phones sign in directly with a saved Android
 * ID; without one, they build an ID from the Google account set by setGoogleAccount, try to sign
 * in with it and, if that fails, register it and optionally link it to the saved username. Amazon
 * IDs take a separate register-then-sign-in path through saveAccount. Each call to fetchLogin ends
 * with either a saved login and onLoginResult(true) or a LoginError.
 */
package com.dorvavo.magclonerbase.login;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvavo.magclonerbase.api.MagazineStoreApi;
import com.dorvavo.magclonerreader.datamodel.v5.BaseJsonResponse;
import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.account.AccountManager2;
import com.dorvavo.magclonerreader.account.AccountManager2.AccountDetails;
import com.dorvavo.magclonerreader.util.DeviceUtils;
import com.dorvavo.magclonerreader.util.DialogHelper;

public class LoginManager
{
    /**
     * Receives every outcome; some callbacks come straight from the calling method, others later
     * from API responses.
     */
    private LoginCallback listener;
    /**
     * Account name used to build the temporary Android ID; if it is null on the phone path with no
     * saved Android ID, onAccountMissing is reported instead.
     */
    private String googleAccount;
    
    /**
     * OFFLINE is reported before any request when no network is available, NETWORK_ERROR when the
     * login request fails, and SERVER_ERROR when the request returns without a usable login.
     */
    public enum LoginError
    {
        NETWORK_ERROR,
        OFFLINE,
        SERVER_ERROR
    }

    /**
     * Every onLinkResult call in this class passes false; a successful sign-in is reported through
     * onLoginResult.
     */
    public interface LoginCallback
    {
        void onLoginResult(boolean isSuccessful);
        void onLoginError(LoginError error);
        void onLinkResult(boolean isSuccessful);
        void onAccountMissing();
    }
    
    public void setGoogleAccount(String googleAccount)
    {
        this.googleAccount = googleAccount;
    }

    public LoginManager(LoginCallback listener)
    {
        this.listener = listener;
    }

    public void signIn(Context context, boolean tryLink)
    {
        // Tablets skip the Android ID check and the Google account path; tryLink matters only on
        // the phone path.
        if(DeviceUtils.isTablet(context))
        {
            signInWithSavedLogin(context);
        }
        else
        {
            signInOrPrompt(context, tryLink);
        }
    }

    private void handleUserDetails(Context context, AccountDetails userDetails, boolean tryLink)
    {
        if(googleAccount == null)
        {
            listener.onAccountMissing();
        }
        else
        {
            // With a saved username the account is signed in with autoLink on; without one it is
            // tried only when tryLink is set, and otherwise no callback runs.
            if (!userDetails.getUsername().equals(""))
            {
                loginWithAccount(context, true, googleAccount);
            }
            else if (tryLink)
            {
                loginWithAccount(context, false, googleAccount);
            }
        }
    }

    public void saveAccount(Context context, String amazonId)
    {
        // Acts only when no user GUID is saved yet; the Amazon ID is then saved before the
        // registration request.
        AccountDetails userDetails = AccountManager2.getAccountDetails(context);
        if (userDetails.getUserGuid().equals(""))
        {
            AccountManager2.saveAmazonId(context, amazonId);
            linkAmazonAccount(context, amazonId);
        }
    }

    public void linkAmazonAccount(final Context context, String amazonId)
    {
        final MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);
        dataVolley.registerAnonAmazonUser(context, new Response.Listener<BaseJsonResponse>()
        {
            @Override
            public void onResponse(BaseJsonResponse response)
            {
                if(response != null && response.success)
                {
                    AccountDetails userDetails = AccountManager2.getAccountDetails(context);
                    // A successful registration leads to a saved-login sign-in only when no
                    // username is saved; with one, no callback runs.
                    if (userDetails.getUsername().equals(""))
                    {
                        signInWithSavedLogin(context);
                    }
                }
                else
                {
                    listener.onLinkResult(false);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                listener.onLinkResult(false);
            }
        });
    }
    
    private void signInOrPrompt(Context context, boolean tryLink)
    {
        AccountDetails userDetails = AccountManager2.getAccountDetails(context);

        DialogHelper.showProgress(context, "Signing in...");
        try
        {
            // With a saved Android ID the device signs in directly when online; otherwise
            // handleUserDetails decides using the Google account and the saved username.
            if(userDetails.getAndroidId().equals(""))
            {
                handleUserDetails(context, userDetails, tryLink);
            }
            else
            {
                DialogHelper.dismissProgress();
                if (DeviceUtils.isNetworkAvailable(context))
                {
                    fetchLogin(context);
                }
                else
                {
                    listener.onLoginError(LoginError.OFFLINE);
                }
            }
        } catch(Exception e)
        {
            // An exception ends the attempt with the dialog dismissed and no callback to the
            // listener.
            DialogHelper.dismissProgress();
        }
        //If there is no android ID we need to link the google account

    }

    private void chooseAccount(final Account[] items, final Context context)
    {
        final CharSequence[] itemsStrings = new CharSequence[items.length];
        
        for (int i = 0; i < items.length; i++)
        {
            itemsStrings[i] = items[i].name;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose an account");
        builder.setCancelable(false);
        builder.setItems(itemsStrings, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
	            DialogHelper.showLoadingProgress(context);
                loginWithAccount(context, false, itemsStrings[item].toString());
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void signInWithSavedLogin(Context context)
    {
        AccountDetails userDetails = AccountManager2.getAccountDetails(context);
        // An empty user GUID means there is no saved login to use, and it is reported as an
        // unsuccessful login rather than as an error.
        if (userDetails.getUserGuid().equals(""))
        {
            listener.onLoginResult(false);
        }
        else
        {
            if (DeviceUtils.isNetworkAvailable(context))
            {
                fetchLogin(context);
            }
            else
            {
                listener.onLoginError(LoginError.OFFLINE);
            }
        }
    }

    /**
     * Shared last step of the saved-login, saved-ID and post-registration paths: requests the
     * device's login and saves it on success.
     */
    private void fetchLogin(final Context context)
    {
        final MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);
        dataVolley.signInWithDeviceId(context, new Response.Listener<GetLogin>()
        {
            @Override
            public void onResponse(GetLogin response)
            {
                // A login counts only when success is set and a value is present; it is saved
                // before the listener is told.
                if(response != null && response.success && response.value != null)
                {
                    AccountManager2.saveLogin(context, response);
                    listener.onLoginResult(true);
                }
                else
                {
                    listener.onLoginError(LoginError.SERVER_ERROR);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                listener.onLoginError(LoginError.NETWORK_ERROR);
            }
        });
    }

    private void loginWithAccount(final Context context, final boolean autoLink, String account)
    {

        // The Google account name with a "_temp" suffix, so account "x" gives "x_temp"; it is
        // saved before the sign-in request is made.
        final String androidId = account + "_temp";

        AccountManager2.saveAndroidId(context, androidId);
    	
        final MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);
        dataVolley.signInWithDeviceId(context, new Response.Listener<GetLogin>()
        {
            @Override
            public void onResponse(GetLogin response)
            {
                // A null response is treated like a failed one and goes on to registering the
                // account.
                if(response != null)
                {
                    // A failed response, or one with no value, is handled by registering the ID
                    // through linkAccount.
                    if(!response.success || response.value == null)
                    {
                        linkAccount(context, autoLink, androidId);
                    }
                    else
                    {
                        // A login missing its email or user ID is also sent on to linkAccount.
                        if(response.value.Email == null || response.value.UserId == null)
                        {
                            linkAccount(context, autoLink, androidId);
                        }
                        else
                        {
                            AccountManager2.saveLogin(context, response);
                            listener.onLoginResult(true);
                        }
                    }
                }
                else
                {
                    linkAccount(context, autoLink, androidId);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                linkAccount(context, autoLink, androidId);
            }
        });
    }

    private void linkAccount(final Context context, final boolean autoLink, final String androidId)
    {
        // Saves the same ID again, so it stays stored however linkAccount is reached.
        AccountManager2.saveAndroidId(context, androidId);
        final MagazineStoreApi dataVolley = MagazineStoreApi.getInstance(context);
        dataVolley.registerAnonAndroidUser(context, new Response.Listener<GetLogin>()
        {
            @Override
            public void onResponse(GetLogin response)
            {

                // A failed registration with autoLink set reports a failed link; without autoLink
                // fetchLogin runs whatever the result.
                if (response != null && response.success)
                {
                    // Links the saved username to the newly registered account, then fetches the
                    // login whether linking succeeds or fails.
                    if (autoLink)
                    {
                        AccountDetails userDetails = AccountManager2.getAccountDetails(context);
                        dataVolley.linkAccounts(context, userDetails.getUsername(), new Response.Listener<BaseJsonResponse>()
                        {
                            @Override
                            public void onResponse(BaseJsonResponse response)
                            {
                                fetchLogin(context);
                            }
                        }, new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                fetchLogin(context);
                            }
                        });
                    }
                }
                else if (autoLink)
                {
                    listener.onLinkResult(false);
                }
                if (!autoLink)
                {
                    fetchLogin(context);
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed registration request reports a failed link whatever autoLink is, and
                // fetchLogin is not called.
                listener.onLinkResult(false);
            }
        });
    }
}
