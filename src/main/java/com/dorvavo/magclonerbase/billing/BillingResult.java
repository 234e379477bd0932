/*
 * Pairs a billing response code with readable text, and only code 0 counts as success. The text is
 * the BillingResponses description of the code, or the caller's non-blank message followed by that
 * description in brackets.
 */
package com.dorvavo.magclonerbase.billing;

public class BillingResult {
    int responseCode;
    String message;
    public BillingResult(int response, String message) {
        responseCode = response;
        // A null, empty or whitespace-only message falls back to the description alone; "Timeout"
        // becomes "Timeout (response: " plus the description plus ")".
        if (message == null || message.trim().length() == 0) {
            this.message = BillingResponses.describe(response);
        }
        else {
            this.message = message + " (response: " + BillingResponses.describe(response) + ")";
        }
    }
    public int getResponseCode() {
        return responseCode;
    }
    public String getMessage() {
        return message;
    }
    public boolean isSuccess() {
        return responseCode == 0;
    }
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
