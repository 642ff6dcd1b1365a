/*
 * Runs Google sign-in through one shared instance that remembers the activity and listener of the
 * latest login call. login builds a client that requests email and an ID token for the server
 * client id from resources, then launches the sign-in activity with request code 1112. The host
 * must forward activity results to handleActivityResult, which ignores other codes and passes the
 * account from the result intent to handleAccount. For a present account, its non-null fields are
 * sent to a bind or token login request, depending on bindMode. A missing account or an
 * ApiException ends as a failed login.
 */
package com.dorsator.sdk.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.config.login.GooglePlayBind;
import com.dorsator.sdk.config.login.GooglePlayTokenLogin;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.UserStorage;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.dialog.ToastHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

public class GooglePlayLogin {

    private static GooglePlayLogin instance;

    private static String logTag = "GBGooglePlay";

    /**
     * Used both to start sign-in and to filter results, so it must not clash with other request
     * codes the host activity handles.
     */
    private int requestCode = 1112;
    /**
     * Set by login and read when the result arrives. A second login before the first result
     * overwrites it and the listener below, so the earlier caller gets no callback.
     */
    private Activity activity;
    private GBSDKListener listener;
    /**
     * Created in login; until then logout does nothing.
     */
    private GoogleSignInClient signInClient;

    private GooglePlayLogin(){

    }

    public static synchronized GooglePlayLogin getInstance(){
        if(instance == null){
            instance = new GooglePlayLogin();
        }
        return instance;
    }

    private void startSignIn(Activity activity) {
        // Relies on signInClient being set, which holds because only login calls this, right after
        // creating it.
        Intent intent = signInClient.getSignInIntent();
        activity.startActivityForResult(intent, requestCode);
    }

    private void handleAccount(GoogleSignInAccount account) {
        if(account != null) {
            // Only non-null account fields are added, so a key may be missing. For example,
            // without an ID token the map has no "token" entry.
            final HashMap<String, String> data = new HashMap<>();
            if (account.getId() != null) {
                data.put("playerId", account.getId());
            }
            if (account.getDisplayName() != null) {
                data.put("displayName", account.getDisplayName());
            }
            if (account.getEmail() != null) {
                data.put("email", account.getEmail());
            }
            if (account.getIdToken() != null) {
                data.put("token", account.getIdToken());
            }

            // Dialogs are posted to the UI thread of the activity stored by login.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.showLoading(GooglePlayLogin.this.activity);
                }
            });

            // bindMode decides whether the Google account is linked to the current user or used to
            // sign in.
            if (SdkConfig.getInstance().bindMode) {
                new GooglePlayBind().bind(activity, data, new GBSDKListener() {
                    @Override
                    public void login(final boolean success, final String message, GBSDKUserModel user) {
                        super.login(success, message, user);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissLoading();
                                if (!success) {
                                    ToastHelper.showToast(GooglePlayLogin.this.activity, message);
                                }
                            }
                        });

                        // A successful bind replaces and saves the global user; a save failure is
                        // only logged. A failed bind is shown as a toast and is not sent to the
                        // listener.
                        if (success) {
                            SdkConfig.getInstance().user = user;
                            try {
                                UserStorage.saveUser(activity, user);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            //通知游戏，不回调login
                            if (listener != null) {
                                listener.message(true);
                            }
                        }
                    }
                });
            } else {
                // Token login reports every result to the listener first, then dismisses the
                // dialog and shows a toast on failure.
                new GooglePlayTokenLogin().login(activity, data, new GBSDKListener() {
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
                                    ToastHelper.showToast(GooglePlayLogin.this.activity, message);
                                }
                            }
                        });
                    }
                });
            }
        }else {
            // Reached with a null result or after a caught ApiException. The failure is shown as a
            // toast and reported to the listener with a fixed message.
            Log.i(logTag, "Google 登录失败");
            ToastHelper.showToast(activity, "Google login failed");
            if (listener != null) {
                listener.login(false, "Google login failed", null, false);
            }
        }
    }

    /**
     * 处理登录结果
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws the ApiException with the sign-in status code when sign-in failed.
            // That code is logged before falling into the null-account path.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            handleAccount(account);
        } catch (ApiException e) {
            Log.w(logTag, "signInResult:failed code=" + e.getStatusCode());
            Log.w(logTag, "signInResult:getMessage =" + e.getMessage());
            e.printStackTrace();
            handleAccount(null);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes belong to other flows and are left alone.
        if(requestCode != this.requestCode){
            return;
        }

        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        handleSignInResult(task);
    }

    public  void login(Activity activity, GBSDKListener listener){
        this.activity = activity;
        this.listener = listener;

        // The server client id is passed to requestIdToken below, so the ID token is issued for
        // that server client.
        String serverClientId = activity.getString(R.string.google_server_client_id);
        if(serverClientId == null){
            Log.i(logTag, "GBGooglePlay 没有设置google_server_client_id");
            return;
        }

        // DEFAULT_SIGN_IN plus requestEmail and requestIdToken supply the id, email and ID token
        // that handleAccount reads.
        GoogleSignInOptions gso = new GoogleSignInOptions
                .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(serverClientId)
                .build();

        // A new client on each login replaces the one logout will sign out.
        signInClient = GoogleSignIn.getClient(activity, gso);

        startSignIn(activity);
    }


    public void logout(){
        if(signInClient != null) {
            // The sign-out task is started but not awaited. SdkConfig and the stored user are not
            // touched.
            signInClient.signOut();
        }
    }
}
