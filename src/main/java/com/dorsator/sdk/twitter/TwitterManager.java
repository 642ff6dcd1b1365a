/*
 * Runs a Twitter sign-in and passes the resulting credentials either to TwitterTokenLogin for a
 * login or to TwitterBind to bind the account. login configures the Twitter SDK from string
 * resources, then starts TwitterAuthClient authorization. The host activity must forward
 * onActivityResult so the stored client can finish the flow. On success the token, secret, user id
 * and name go to one of the two handlers depending on SdkConfig.bindMode, and the result is passed
 * to the caller's GBSDKListener.
 */
package com.dorsator.sdk.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.config.login.TwitterBind;
import com.dorsator.sdk.config.login.TwitterTokenLogin;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.UserStorage;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.dialog.ToastHelper;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.DefaultLogger;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.HashMap;

/**
 * Twitter管理器
 * */
public class TwitterManager {

    private Context appContext;

    /**
     * Client from the most recent login; onActivityResult routes results to it, and ignores them
     * while it is still null.
     */
    private TwitterAuthClient authClient;


    private static TwitterManager instance;

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public synchronized static TwitterManager getInstance() {
        if (instance == null) {
            instance = new TwitterManager();
        }
        return instance;
    }

    /**
     * Called on every login, so Twitter is reinitialized each time with the key and secret read
     * from resources and debug logging on.
     */
    private void initTwitter(final Activity activity) {
        this.appContext = activity.getApplicationContext();

        String consumerKey = activity.getString(R.string.twitter_consumer_key);
        String consumerSecret = activity.getString(R.string.twitter_consumer_secret);

        TwitterConfig config = new TwitterConfig.Builder(activity)
                .logger(new DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(new TwitterAuthConfig(consumerKey, consumerSecret))
                .debug(true)
                .build();
        Twitter.initialize(config);
    }

    private void startLogin(final Activity activity, final GBSDKListener listener) {

        // Each login creates a new client that replaces the field, so only the newest
        // authorization receives forwarded activity results.
        authClient = new TwitterAuthClient();
        authClient.authorize(activity, new Callback<TwitterSession>() {

            @Override
            public void success(Result<TwitterSession> result) {
                TwitterAuthToken authToken = result.data.getAuthToken();
                String token = authToken.token;
                String secret = authToken.secret;
                String userName = result.data.getUserName();
                // The numeric user id is turned into a string by concatenation, e.g. 12345 becomes
                // "12345".
                String userId = "" + result.data.getUserId();

                final HashMap<String, String> data = new HashMap<>();
                data.put("token", token);
                data.put("tokenSecret", secret);
                data.put("userId", userId);
                data.put("userName", userName);


                // runOnUiThread makes sure the dialog is shown from the UI thread, whichever
                // thread delivers the callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.showLoading(activity);
                    }
                });


                // With bindMode set, a success stores the user and reports
                // listener.message(true) rather than login; a failure only shows a toast and the
                // listener is never called.
                if (SdkConfig.getInstance().bindMode) {

                    new TwitterBind().bind(activity, data, new GBSDKListener() {
                        @Override
                        public void login(final boolean success, final String message, final GBSDKUserModel user) {
                            super.login(success, message, user);

                            // The return inside run only ends the Runnable; the success handling
                            // below runs on the callback's own thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.dismissLoading();
                                    if (!success) {
                                        ToastHelper.showToast(activity, message);
                                        return;
                                    }
                                }
                            });

                            if(success) {
                                // The user is set in memory before saving, so a storage exception
                                // is only printed and success is still reported.
                                SdkConfig.getInstance().user = user;
                                try {
                                    UserStorage.saveUser(activity, user);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if(listener != null){
                                    listener.message(true);
                                }
                            }
                        }
                    });

                    return;
                }

                new TwitterTokenLogin().login(activity, data, new GBSDKListener() {
                    @Override
                    public void login(final boolean success, final String message, final GBSDKUserModel user) {
                        super.login(success, message, user);

                        // The listener hears the result before the dialog is dismissed on the UI
                        // thread.
                        if(listener != null){
                            listener.login(success, message, user, false);
                        }

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismissLoading();
                                if (!success) {
                                    ToastHelper.showToast(activity, message);
                                    return;
                                }
                            }
                        });

                    }
                });
            }

            // The loading dialog is shown only after a success, so there is nothing to dismiss
            // here. A failure or cancel is reported as a failed login.
            @Override
            public void failure(TwitterException e) {
                e.printStackTrace();
                if (listener != null) {
                    listener.login(false, e.getMessage(), null, false);
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only after a login has created a client.
        if(authClient != null){
            authClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void login(final Activity activity, final GBSDKListener listener) {

        // Setup must precede authorization, because the auth client relies on the configuration
        // initialized here.
        initTwitter(activity);

        startLogin(activity, listener);

    }

    /**
     * Clears only the Twitter active session; SdkConfig's user and any saved user are left
     * unchanged.
     */
    public void logout(){
        if(TwitterCore.getInstance().getSessionManager() != null){
            TwitterCore.getInstance()
                   .getSessionManager()
                   .clearActiveSession();
        }
    }


}
