/*
 * Names the integer result codes of in-app billing calls and turns any code into a "code:text"
 * string, using a table for small non-negative codes and fixed texts for the two negative local
 * codes.
 */
package com.dorvavo.magclonerbase.billing;

public class BillingResponses {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int ITEM_UNAVAILABLE = 4;
    public static final int ERROR = 6;
    public static final int ITEM_ALREADY_OWNED = 7;
    public static final int REMOTE_EXCEPTION = -1001;
    public static final int BAD_RESPONSE = -1002;

    private static final String[] MESSAGES = {"OK", "User Canceled", "Unknown", "Billing Unavailable",
            "Item unavailable", "Developer Error", "Error", "Item Already Owned", "Item not owned"};

    public static String describe(int code) {
        // Codes 0 to 8 index MESSAGES, so 3 gives "3:Billing Unavailable"; 9 and any other
        // unlisted code give "Unknown".
        if (code >= 0 && code < MESSAGES.length) {
            return code + ":" + MESSAGES[code];
        } else if (code == REMOTE_EXCEPTION) {
            return code + ":Remote exception during initialization";
        } else if (code == BAD_RESPONSE) {
            return code + ":Bad response received";
        }
        return code + ":Unknown";
    }
}
