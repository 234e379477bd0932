/*
 * Keeps the signed-in account's details in the app's shared preferences and answers login-related
 * questions from them. saveLogin, saveAmazonId and saveAndroidId write their keys with a
 * synchronous commit, and AccountDetails reads all of them back into a snapshot through the same
 * key constants. hasStoredAccount builds on that snapshot, and isLoggedOut, canShowWelcomeTour and
 * canOfferLogin combine it with the app-parameter flag from AppParamPrefs.
 */
package com.dorvavo.magclonerreader.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dorvavo.magclonerreader.datamodel.v5.GetLogin;
import com.dorvavo.magclonerreader.features.FeatureFlags;
import com.dorvavo.magclonerreader.preferences.AppPreferences;
import com.dorvavo.magclonerreader.util.AppParamPrefs;
import com.dorvavo.magclonerreader.util.DeviceUtils;

public class AccountManager2 {

    /**
     * A username ending in this suffix marks the stored account on non-tablet devices; see
     * isCurrentUser.
     */
    public static final String TEMP_SUFFIX = "_temp";

    /**
     * Preference keys shared by the save methods and the AccountDetails(SharedPreferences)
     * constructor; changing one makes values already stored under the old key unreadable.
     */
    private static final String USER_ID_PREF = "userid";
    private static final String ANDROID_ID_PREF = "prefsandroidid";
    private static final String USERNAME_PREF = "prefsusername";
    private static final String AMAZON_ID_PREF = "amazonid";
    private static final String USER_GUID_PREF = "userguid";

    private static final String HAD_FREE_ISSUE_PREF = "hadfreeissue";

    public static boolean canOfferLogin(final Context context) {
        // Requires the ShowLogin flag even when a stored account exists or option two is on.
        return (hasStoredAccount(context) || FeatureFlags.isOptionTwo()) && AppParamPrefs.isVouchersAvailable(context);
    }

    /**
     * Only the anonymous device account ("_temp") has not logged in to an e-mail account yet.
     */
    public static boolean isLoggedOut(final Context context) {
        return hasStoredAccount(context) && isAccountLoginEnabled(context);
    }

    /**
     * Follows the app parameter ShowLogin (see AppParamPrefs).
     */
    public static boolean isAccountLoginEnabled(final Context context) {
        return AppParamPrefs.isVouchersAvailable(context);
    }

    /**
     * Gives the same answer as isLoggedOut, so the two change together.
     */
    public static boolean canShowWelcomeTour(final Context context) {
        return isLoggedOut(context);
    }

    /**
     * Check is there is an account stored in the preferences
     */
    public static boolean hasStoredAccount(final Context context) {
        boolean hasAccount = false;

        try {
            AccountDetails details = getAccountDetails(context);

            // A null context yields no details and so false; any exception while reading or
            // checking also yields false.
            if (details != null) {
                hasAccount = details.isCurrentUser(context);
            }
        } catch (Exception ex) {
            //nothing to do here
        }

        return hasAccount;
    }

    /**
     * Save the login result to the preferences
     *
     * @param loginResponse - GetLogin response
     */
    public static void saveLogin(final Context context, final GetLogin loginResponse) {
        // Without a response value nothing is written, and otherwise all four keys go out in one
        // commit, so a partial login is not stored.
        if (context == null || loginResponse == null || loginResponse.value == null) {
            Log.e("AccountData", "Login data null");
            return;
        }

        // Amazon and Android IDs are left as they were; only e-mail, user id, GUID and the
        // free-issue flag come from the login response.
        SharedPreferences.Editor edit = AppPreferences.getEditor(context);
        edit.putString(USERNAME_PREF, loginResponse.value.Email);
        edit.putString(USER_ID_PREF, loginResponse.value.UserId);
        edit.putString(USER_GUID_PREF, loginResponse.value.UserGuid);
        edit.putBoolean(HAD_FREE_ISSUE_PREF, loginResponse.value.FreeIssueReceived);
        // commit writes synchronously, so a getAccountDetails call right after sees the new
        // values.
        edit.commit();
    }

    /**
     * Load all account details (username, AmazonID, HadFreeIssue) from the stored preferences
     *
     * @return AccountDetails object
     */
    public static AccountDetails getAccountDetails(final Context context) {
        if (context == null) {
            return null;
        }

        // A fresh AccountDetails is built on every call; it holds the strings read at this moment
        // and does not follow later saves.
        SharedPreferences prefs = AppPreferences.getPrefs(context);

        return new AccountDetails(prefs);
    }

    public static String getAmazonId(final Context context) {
        // Empty string for a null context or when no Amazon ID was saved.
        return context == null ? "" : AppPreferences.getPrefs(context).getString(AMAZON_ID_PREF, "");
    }

    public static void saveAmazonId(final Context context, final String amazonId) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = AppPreferences.getEditor(context);
        edit.putString(AMAZON_ID_PREF, amazonId);
        edit.commit();
    }

    public static void saveAndroidId(final Context context, final String androidId) {
        if (context == null) {
            return;
        }

        SharedPreferences.Editor edit = AppPreferences.getEditor(context);
        edit.putString(ANDROID_ID_PREF, androidId);
        edit.commit();
    }

    /**
     * Plain value holder for the stored account; the preferences constructor fills any missing key
     * with an empty string or false.
     */
    public static class AccountDetails {
        private String username;
        private String androidId;
        private String amazonId;
        @Deprecated
        private String userId;
        private String userGuid;
        private boolean hadFreeIssue;

        public AccountDetails(final String username, final String androidId, final boolean hadFreeIssue, final String userId, final String userGuid, final String amazonId) {
            this.username = username;
            this.androidId = androidId;
            this.hadFreeIssue = hadFreeIssue;
            this.userId = userId;
            this.userGuid = userGuid;
            this.amazonId = amazonId;
        }

        public AccountDetails(final SharedPreferences prefs) {
            username = prefs.getString(USERNAME_PREF, "");
            androidId = prefs.getString(ANDROID_ID_PREF, "");
            amazonId = prefs.getString(AMAZON_ID_PREF, "");
            userId = prefs.getString(USER_ID_PREF, "");
            userGuid = prefs.getString(USER_GUID_PREF, "");
            hadFreeIssue = prefs.getBoolean(HAD_FREE_ISSUE_PREF, false);
        }

        public String getUsername() {
            return username;
        }

        public String getAndroidId() {
            return androidId;
        }

        public boolean isCurrentUser(final Context context) {
            // Tablets compare the username with the stored Amazon ID; other devices only check the
            // suffix, so on a phone a username such as name_temp counts as the current user.
            return DeviceUtils.isTablet(context) ? username.equals(amazonId) : username.endsWith(TEMP_SUFFIX);
        }

        public boolean getHadFreeIssue() {
            return hadFreeIssue;
        }

        public String getUserGuid() {
            return userGuid;
        }

        public String getAmazonId() {
            return amazonId;
        }

        public String getUserId() {
            return userId;
        }

        public boolean isLoggedIn() {
            // Logged in means a non-empty user GUID, which saveLogin stores from the login
            // response.
            return hasUserGuid();
        }

        public boolean hasUserGuid() {
            return userGuid != null && !userGuid.equals("");
        }
    }
}
