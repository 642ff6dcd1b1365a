/*
 * Holds the server paths the SDK calls and joins each to one of two base URLs. Every path is
 * relative and starts with "/", so buildUrl simply concatenates them; the fields are public and
 * not final, so other code can replace a path at run time.
 */
package com.dorsator.sdk.api;

public class ServerUrls {
    public static String STATS_API = "/sdk/stats.api";
    public static String SERVICE_INIT_API = "/sdk/service-init.api";
    public static String SERVICE_UPDATES_API = "/sdk/service-updates.api";
    public static String SERVICE_BASE64_API = "/sdk/service-base64.api";
    public static String PLAY_PAGE = "/sdkapi-play.html";

    public static String FACEBOOK_INVITE_PAGE = "/sdk/facebook-invite.html";
    public static String PAY_PAGE = "/sdk/pay.html";
    public static String GOOGLE_WALLET_RECEIPT_API = "/pay/receipt-googleWalletApi.api";
    /**
     * Ends in "did=" with no value, so the URL is complete only once a value is appended after
     * buildUrl.
     */
    public static String FACEBOOK_LOGIN_REDIRECT_PAGE = "/login-facebook.html?refer=/sdkapi-token.html?did=";
    public static String STAT_PAGE = "/stat.html";
    public static String PREPARE_PAGE = "/sdk/prepare.html";
    public static String STATS_APPS_API = "/sdk/stats-apps.api";
    public static String LINE_LOGIN_PAGE = "/sdk/sign-lineLoginApi.html";
    public static String LINE_TIMELINE_API = "/sdk/line-timeLine.api";
    public static String EMAIL_STATUS_API = "/sdk/sign-emailStatus.api";
    public static String ADMIN_LOGIN_API = "/sdk/sign-adminLoginApi.api";

    // The system properties gbsdk.baseUrl and gbsdk.editBaseUrl point the SDK at another server.
    private static String BASE_URL = System.getProperty("gbsdk.baseUrl", "https://www.platform.example");

    /**
     * Read once when the class is initialised, like BASE_URL, so setting the property after that
     * has no effect.
     */
    private static String EDIT_BASE_URL = System.getProperty("gbsdk.editBaseUrl", "https://edit.platform.example");

    public static String SERVICE_CONFIG_API = "/sdk/service-config.api";
    public static String TOKEN_API = "/sdk/sign-token.api";
    public static String GUEST_LOGIN_API = "/sdk/sign-guestLoginApi.api";
    public static String LOGIN_API = "/sdk/sign-inApi.api";
    public static String REGISTER_API = "/sdk/sign-registerApi.api";
    public static String FORGET_SEND_EMAIL_API = "/sdk/sign-forgetSendEmailApi.api";
    public static String GOOGLE_LOGIN_API = "/sdk/sign-googleSdkApi.api";
    public static String FACEBOOK_LOGIN_API = "/sdk/sign-FBLoginApi.api";
    public static String LINE_LOGIN_API = "/sdk/sign-lineLoginApi.api";
    public static String TWITTER_LOGIN_API = "/sdk/sign-twitterLoginApi.api";
	public static String LOGOUT_API = "/sdk/sign-out.api";
	public static String BIND_API = "/sdk/sign-bindApi.api";
	public static String FACEBOOK_BIND_API = "/sdk/sign-FBLoginBindApi.api";
	public static String GOOGLE_BIND_API = "/sdk/sign-googleBindSdkApi.api";
	public static String TWITTER_BIND_API = "/sdk/sign-twitterBindApi.api";
	public static String LINE_BIND_API = "/sdk/sign-lineBindApi.api";
	
	public static String SERVICE_UPLOAD_API = "/sdk/service-upload.api";
	
	public static String SIGN_IN_PAGE = "/sdk/sign-in.html";
	public static String SIGN_IN_API = "/sdk/sign-in.api";
	public static String FACEBOOK_LOGIN_PAGE = "/sdkapi-fblogin.html";
    public static String GOOGLE_GAME_LOGIN_API = "/sdk/sign-googleGameSdkApi.api";
    public static String SDK_PAY_PAGE = "/sdkapi-pay.html";
    public static String PAY_API_PAGE = "/sdkapi-payapi.html";
    public static String GP_PACKAGE_PAGE = "/sdkapi-getGpPackage.html";
    public static String GP_PAY_PAGE = "/sdkapi-gppay.html";
    public static String GP_PAY_TYPE_PAGE = "/payapi-payapi-type-gp.html";


    /**
     * Returns the edit base when edit is true and the main base otherwise, followed by url with no
     * separator added. ConfigLoader, StatsReporter and UpdateChecker pass SdkConfig.autoLogin as
     * edit, so that flag picks the server; for example, buildUrl(false, STATS_API) is BASE_URL
     * followed by "/sdk/stats.api".
     */
    public static String buildUrl(boolean edit, String url) {
        if (edit) {
            return EDIT_BASE_URL+url;
        } else {
            return BASE_URL + url;
        }
    }
}
