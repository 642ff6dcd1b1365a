/*
 * Runs LINE sign-in through one shared instance that keeps the activity and listener of the latest
 * login call. login builds a static API client for the channel id from resources and launches the
 * LINE login activity with request code 1113. The host forwards its activity results to
 * handleActivityResult. On success the profile's user id and display name go to a bind or token
 * login request according to bindMode, with a loading dialog shown while it runs. Cancel and every
 * other response code are reported to the listener as failed logins.
 */
package com.dorsator.sdk.line;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.config.login.LineBind;
import com.dorsator.sdk.config.login.LineTokenLogin;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.UserStorage;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.dialog.ToastHelper;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.HashMap;

public class LineLogin {

    private static LineLogin instance;

    private static String logTag = "GBLine";

    /**
     * Static; set by each login and used only by logout. It is null before the first login, so
     * logout then does nothing.
     */
    private static LineApiClient apiClient;

    /**
     * Set by login and read when the result arrives; a later login overwrites it and the listener.
     */
    private Activity activity;
    private GBSDKListener listener;

    private LineLogin(){

    }

    public static synchronized LineLogin getInstance(){
        if(instance == null){
            instance = new LineLogin();
        }
        return instance;
    }


    public void handleActivityResult(int requestCode, int resultCode, final Intent data) {
        // 1113 must match the request code used in login; results with other codes are ignored.
        if(requestCode != 1113){
            return;
        }

        LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);

        switch (result.getResponseCode()) {

            case SUCCESS:

                // Keys are playId and playName, and only non-null profile values are included. A
                // profile without a display name sends only playId.
                final HashMap<String, String> returnData = new HashMap<>();
                if (result.getLineProfile().getUserId() != null) {
                    returnData.put("playId", result.getLineProfile().getUserId());
                }
                if (result.getLineProfile().getDisplayName() != null) {
                    returnData.put("playName", result.getLineProfile().getDisplayName());
                }

                // The loading dialog is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.showLoading(activity);
                    }
                });

                // bindMode decides whether the LINE account is linked to the current user or used
                // to sign in.
                if (SdkConfig.getInstance().bindMode) {
                    new LineBind().bind(activity, returnData, new GBSDKListener() {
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


                            // A successful bind replaces and saves the global user, and a save
                            // failure is only logged. A failed bind reaches only the toast, not
                            // the listener.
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
                    // Token login passes every result to the listener, then dismisses the dialog
                    // and shows a toast on failure.
                    new LineTokenLogin().login(activity, returnData, new GBSDKListener() {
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

                break;

            case CANCEL:
                Log.e("ERROR", "LINE Login Canceled by user!!");
                if (listener != null) {
                    // Cancellation is reported with a fixed message and no user.
                    listener.login(false, "User Cancel", null, false);
                }
                break;

            // Covers every response code other than SUCCESS and CANCEL; the listener receives the
            // error data's message.
            default:
                Log.e("ERROR", "Login FAILED!");
                Log.e("ERROR", result.getErrorData().toString());
                if (listener != null) {
                    listener.login(false, result.getErrorData().getMessage(), null, false);
                }
        }
    }

    public void login(Activity activity, GBSDKListener listener){
        this.activity = activity;
        this.listener = listener;

        String clientId = activity.getString(R.string.line_channel_id);

        LineApiClientBuilder apiClientBuilder = new LineApiClientBuilder(activity.getApplicationContext(), clientId);
        // Built from the application context and kept only so logout can use it.
        apiClient = apiClientBuilder.build();

        try {
            // If building or starting the intent throws, the exception is only logged and the
            // listener gets no callback.
            Intent loginIntent = LineLoginApi.getLoginIntent(activity, clientId);
            activity.startActivityForResult(loginIntent, 1113);
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }

    }

    public void logout(){
        try{
            if(apiClient != null) {
                // Any exception from the logout call is printed and swallowed; SdkConfig and the
                // stored user are not touched.
                apiClient.logout();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
