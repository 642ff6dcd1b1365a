/*
 * Plain mutable holder of game settings, read and written through public fields. The lists start
 * empty rather than null, so test-user checks and the login panel work before any config arrives.
 */
package com.dorsator.sdk.model;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * The game config that ConfigLoader fills from the server.
 */
public class ConfigModel {
    /**
     * LoginManager.startLogin checks this; while false, login is only marked pending and no panel
     * is shown.
     */
    public boolean loaded;
    public boolean debug;

    public String facebookId;
    public String fansPage;
    public String inviteButtonUrl;
    public String appLinkUrl;
    public String previewImageUrl;
    public Rect margin;

    public boolean hidePayPage;
    public String language;
    public String publisher;
    public int copyrightIssue;

    public List<String> testUsers = new ArrayList<>();
    /**
     * Declared as ArrayList because LoginManager clones it; each entry takes the login slot at its
     * index, seven slots in all.
     */
    public ArrayList<String> loginList = new ArrayList<>();
    public List<String> productIdSet = new ArrayList<>();

    public String appsFlyerDevKey;
    public String tapDbAppId;
    public String tapDbChannel;
    public boolean tapDbDebug;
    public String googleBase64;
    public int payCloseType;
    public String shareLink;
    public String fortumoServiceId;
    public String fortumoInAppSecret;
    public String upayAppKey;
    public String upaySecret;
    public String upayChannelKey;
    public String upayBuildDate;
    public String bluepaySecret;
    public String bluepayProductId;
    public String bulletinUrl;

    // Read by the login views, the pay page and the web view; the server config does not set them.
    public boolean showLoading;
    public boolean hideWebView;
    public int loginMode;
    public String displayName;
    /**
     * A value of 1 makes gameBeginTitle the title shown under the GameBegin button.
     */
    public int gameBeginTitleMode;
    public String gameBeginTitle;

    /**
     * An exact, case-sensitive match against testUsers.
     */
    public boolean isTestUser(String uid) {
        return testUsers.contains(uid);
    }
}
