// Stands in for Google Play billing (the IAB helper's result): only the members GoogleIapManager calls.
package com.dorsator.sdk.iap.cache;

/**
 * Outcome of a billing call: response 0 is success, anything else a failure (e.g. 1 user
 * canceled, 7 item already owned, 8 item not owned).
 */
public class BillingResult {
    private int response;
    private String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
