// Stand-in for the Facebook Android SDK's LoginManager: only the members this SDK calls.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Sign-in starts the Facebook screen with startActivityForResult(intent, REQUEST_CODE). The result
 * comes back through the CallbackManager the host forwards its activity results to:
 * a resultCode other than RESULT_OK is a cancel, a result without EXTRA_USER_ID is an error, and
 * otherwise EXTRA_USER_ID and EXTRA_TOKEN make the access token.
 */
public class LoginManager {

    public static final int REQUEST_CODE = 1111;

    /** Action of the intent that starts the sign-in screen. */
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    /** Extra of the sign-in intent: the requested read permissions. */
    public static final String EXTRA_PERMISSIONS = "permissions";
    /** Extras of the result intent. */
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_TOKEN = "token";

    private static LoginManager instance;

    private AccessToken currentAccessToken;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        ArrayList<String> list = new ArrayList<>();
        if (permissions != null) {
            list.addAll(permissions);
        }
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, list);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        if (!(callbackManager instanceof CallbackManagerImpl)) {
            throw new FacebookException("Unexpected CallbackManager: use CallbackManager.Factory.create()");
        }
        ((CallbackManagerImpl) callbackManager).registerHandler(REQUEST_CODE,
                new CallbackManagerImpl.Handler() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        handleResult(resultCode, data, callback);
                    }
                });
    }

    private void handleResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }
        Bundle extras = data == null ? null : data.getExtras();
        String userId = extras == null ? null : extras.getString(EXTRA_USER_ID);
        if (userId == null || userId.isEmpty()) {
            callback.onError(new FacebookException("Login result has no " + EXTRA_USER_ID));
            return;
        }
        AccessToken token = new AccessToken(extras.getString(EXTRA_TOKEN), userId);
        currentAccessToken = token;
        callback.onSuccess(new LoginResult(token));
    }

    public void logOut() {
        currentAccessToken = null;
    }
}
