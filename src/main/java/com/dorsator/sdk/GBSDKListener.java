package com.dorsator.sdk;

import com.dorsator.sdk.model.GBSDKUserModel;

/**
 * The callbacks the SDK reports to. Every method is empty, so a caller overrides only what it
 * listens for.
 */
public class GBSDKListener {

    public void message(int message) {
    }

    public void message(boolean message) {
    }

    public void message(String message) {
    }

    public void login(boolean success, String message, GBSDKUserModel user) {
    }

    public void login(boolean success, String message, GBSDKUserModel user, boolean isBind) {
    }

    public void logout(boolean success) {
    }

    public void purchase(boolean success, String message) {
    }

    public void purchase(boolean success, String message, String productId, String status) {
    }
}
