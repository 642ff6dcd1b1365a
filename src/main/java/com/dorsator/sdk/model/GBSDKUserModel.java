package com.dorsator.sdk.model;

public class GBSDKUserModel {
    public String uid;
    public String userName;
    public String token;
    public String cookie;
    public String logintype;
    public String psd;
    public boolean isBindEmail;

    /**
     * A quick-login user is a guest, the only kind that is asked to bind an account.
     */
    public boolean isQLUser() {
        return "Guest".equalsIgnoreCase(logintype);
    }
}
