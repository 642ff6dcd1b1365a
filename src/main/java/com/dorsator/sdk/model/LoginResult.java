/*
 * Starts as a failure with message "fail" and an empty user, so callers get those values unless
 * the server response changes them.
 */
package com.dorsator.sdk.model;

import org.json.JSONObject;

public class LoginResult {
    public boolean success = false;
    public String message = "fail";
    public GBSDKUserModel user = new GBSDKUserModel();

    public void parseUserInfo(JSONObject json, String loginType){
        // A null object leaves the user empty and logintype unset.
        if(json == null)return;
        user.uid = json.optString("uid");
        user.userName = json.optString("username");
        user.token = json.optString("token");
        user.cookie = json.optString("cookie");

        user.logintype = loginType;

        if(null != user.cookie) {
            // The cookie needs more than three "|" parts with the third equal to "1": "a|b|1|c"
            // marks an email bind, "a|b|1" does not.
            String[] ents = user.cookie.split("\\|");
            if (ents.length > 3 && ents[2].equalsIgnoreCase("1")) {
                user.isBindEmail = true;
            }
        }
    }
}
