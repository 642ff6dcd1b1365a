// Stand-in for Google Sign-In's GoogleSignInClient: only the members this SDK calls.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The intent of the sign-in screen; the caller starts it for result with its own request code. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.putExtra(GoogleSignIn.EXTRA_REQUEST_EMAIL, options.isEmailRequested());
        if (options.getServerClientId() != null) {
            intent.putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, options.getServerClientId());
        }
        return intent;
    }

    public void signOut() {
        GoogleSignIn.clearSignedInAccount();
    }
}
