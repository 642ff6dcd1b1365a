// Stand-in for Google Sign-In's GoogleSignIn: only the members this SDK calls.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Reads the account from the extras of the sign-in screen's result intent.
 * A missing result intent or one without extras means the player closed the screen: the task
 * fails with STATUS_SIGN_IN_CANCELLED (12501). Extras without EXTRA_ID fail with
 * STATUS_SIGN_IN_FAILED (10). Both status codes are this stand-in's own choice.
 */
public final class GoogleSignIn {

    public static final int STATUS_SIGN_IN_CANCELLED = 12501;
    public static final int STATUS_SIGN_IN_FAILED = 10;

    /** Action of the sign-in intent, and its extras. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.stub.SIGN_IN";
    public static final String EXTRA_REQUEST_EMAIL = "requestEmail";
    public static final String EXTRA_SERVER_CLIENT_ID = "serverClientId";

    /** Extras of the result intent. */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_DISPLAY_NAME = "displayName";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_ID_TOKEN = "idToken";

    private static GoogleSignInAccount signedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null) {
            return Task.forException(new ApiException(STATUS_SIGN_IN_CANCELLED, "sign-in cancelled"));
        }
        String id = extras.getString(EXTRA_ID);
        if (id == null || id.isEmpty()) {
            return Task.forException(new ApiException(STATUS_SIGN_IN_FAILED,
                    "sign-in result has no " + EXTRA_ID));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(id,
                extras.getString(EXTRA_DISPLAY_NAME),
                extras.getString(EXTRA_EMAIL),
                extras.getString(EXTRA_ID_TOKEN));
        synchronized (GoogleSignIn.class) {
            signedInAccount = account;
        }
        return Task.forResult(account);
    }

    static synchronized void clearSignedInAccount() {
        signedInAccount = null;
    }
}
