/*
 * Drives Facebook sign-in for the SDK through one shared instance. login creates a fresh callback
 * manager, starts a read-permission login and registers a callback. The host activity must forward
 * its onActivityResult to handleActivityResult, which feeds the manager once and then drops it. On
 * success the access token and user id go either to a bind request or to a token login, chosen by
 * the global bindMode flag, with a loading dialog shown while the request runs. Cancel and error
 * are reported straight to the listener as failed logins.
 */
package com.dorsator.sdk.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.config.login.FacebookBind;
import com.dorsator.sdk.config.login.FacebookTokenLogin;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.UserStorage;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.dialog.ToastHelper;

import java.util.Collections;
import java.util.HashMap;

public class FacebookLogin {

    /**
     * Created lazily by getInstance. The method is synchronized, so concurrent first calls still
     * share one object.
     */
    private static FacebookLogin instance;

    //回调管理
    private CallbackManager callbackManager;

    private FacebookLogin(){

    }

    public static synchronized FacebookLogin getInstance(){
        if(instance == null){
            instance = new FacebookLogin();
        }
        return instance;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if(callbackManager != null){
            callbackManager.onActivityResult(requestCode, resultCode, data);
            // Cleared after one use, so later activity results meant for other flows are not fed
            // to a finished login. A second result for the same login is ignored.
            callbackManager = null;
        }
    }

    public void login(final Activity activity, final GBSDKListener listener){
        // A new manager for each login means only the callback registered below receives this
        // login's result.
        callbackManager = CallbackManager.Factory.create();

        // Login is started before the callback is registered. The result arrives only later
        // through handleActivityResult, by which time the callback is in place.
        LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>(){

            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            private void handleLoginResult(final LoginResult loginResult) {
                final String token = loginResult.getAccessToken().getToken();
                final String userId = loginResult.getAccessToken().getUserId();

                // The callback is not assumed to run on the UI thread, so the dialog is posted
                // there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.showLoading(activity);
                    }
                });

                // The keys userId and token form the payload for both the bind request and the
                // token login request.
                final HashMap<String, String> data = new HashMap<>();
                data.put("userId", userId);
                data.put("token", token);

                // bindMode chooses between linking Facebook to the current account and signing in
                // with it.
                if (SdkConfig.getInstance().bindMode) {
                    new FacebookBind().bind(activity, data, new GBSDKListener() {
                        @Override
                        public void login(final boolean success, final String message, GBSDKUserModel user) {
                            super.login(success, message, user);

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.dismissLoading();
                                    if (!success) {
                                        ToastHelper.showToast(activity, message);
                                    }
                                }
                            });

                            // A successful bind replaces the global current user and persists it.
                            // A storage failure is only logged, so the in-memory user still
                            // stands.
                            if (success) {
                                SdkConfig.getInstance().user = user;
                                try {
                                    UserStorage.saveUser(activity, user);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                //通知游戏，不回调login
                                if (listener != null) {
                                    // A failed bind sends nothing to the listener; the user sees
                                    // only the toast.
                                    listener.message(true);
                                }
                            }
                        }
                    });
                } else {
                    // In token login the listener receives every result, success or failure,
                    // before the dialog is dismissed; false is always passed as the fourth
                    // argument.
                    new FacebookTokenLogin().login(activity, data, new GBSDKListener() {
                        @Override
                        public void login(final boolean success, final String message, GBSDKUserModel user) {
                            super.login(success, message, user);
                            //通知上层登录结果
                            if (listener != null) {
                                listener.login(success, message, user, false);
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.dismissLoading();
                                    if (!success) {
                                        ToastHelper.showToast(activity, message);
                                    }
                                }
                            });

                        }
                    });
                }

            }

            @Override
            public void onCancel() {
                if (listener != null) {
                    // Cancellation is reported with a fixed message and no user.
                    listener.login(false, "User Cancel", null, false);
                }
            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
                if (listener != null) {
                    // The listener receives the exception's own message as the failure text.
                    listener.login(false, error.getMessage(), null, false);
                }
            }
        });
    }

    public void logout(){
        // Clears only the Facebook SDK's login state. SdkConfig's user and the stored user are not
        // touched here.
        LoginManager.getInstance().logOut();
    }
}
