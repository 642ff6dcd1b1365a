/*
 * Reads a game id and app key from the launching intent, sets up the SDK singleton with them,
 * registers a logout listener and then asks it to log in, printing every result it reports. Each
 * lifecycle step, activity result and permission result is passed on to the same instance after
 * the framework's own handling. A back press goes only to the SDK and never to the default
 * handling, so the activity stays open; the exit flag the SDK reports is only printed.
 */
package com.dorsator.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorsator.sdk.GBSDK;
import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GBSDKUserModel;

/**
 * A game's Activity doing the host's part: init and login in onCreate, and every callback the SDK
 * needs forwarded to it. What the SDK reports is printed.
 */
public class ExampleGameActivity extends Activity {
    public static final String EXTRA_GAME_ID = "gameId";
    public static final String EXTRA_APP_KEY = "appKey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GBSDK sdk = GBSDK.getInstance();
        // Both extras come from the launching intent; a missing extra arrives here as null.
        sdk.initSDK(this, getIntent().getStringExtra(EXTRA_GAME_ID), getIntent().getStringExtra(EXTRA_APP_KEY), "en", false);
        System.out.println("SDK version: " + sdk.sdkVersion());
        // Registered before login is requested, so the logout listener is in place by the time any
        // login result can arrive.
        sdk.setLogoutLister(new GBSDKListener() {
            @Override
            public void logout(boolean success) {
                System.out.println("listener: logout(" + success + ")");
            }
        });
        sdk.login(this, new GBSDKListener() {
            @Override
            public void login(boolean success, String message, GBSDKUserModel user) {
                // The user can be null, so the ternary prints null instead of reading its fields.
                System.out.println("listener: login(" + success + ", " + message + ", "
                        + (user == null ? null : user.userName + " uid=" + user.uid) + ")");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GBSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Receives this activity as well as the raw results, unlike the plain activity-result
        // forward above.
        GBSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GBSDK.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GBSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GBSDK.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GBSDK.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GBSDK.getInstance().onDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the activity is not finished here whatever the
        // listener reports.
        GBSDK.getInstance().backPressed(new GBSDKListener() {
            @Override
            public void message(boolean exit) {
                System.out.println("listener: exit(" + exit + ")");
            }
        });
    }
}
