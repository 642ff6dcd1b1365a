/*
 * Holds shared string and number constants: language codes in the form GBSDK.setLanguage takes,
 * the SDK version string, market names, string keys named after role, server and top-up data, and
 * the Google IAP activity request code.
 */
package com.dorsator.sdk;

public class GBSDKConstant {
    /**
     * Besides the built-in codes listed in setLanguage's doc comment, this set also has default,
     * ja and de.
     */
    public static final String LANG_DEFAULT="default";
    public static final String LANG_ZH_CN ="zh-cn" ;
    public static final String LANG_ZH_HK = "zh-hk";
    public static final String LANG_EN = "en";
    public static final String LANG_JA = "ja";
    public static final String LANG_TH = "th";
    public static final String LANG_ID = "id";
    public static final String LANG_VI = "vi";
    public static final String LANG_DE = "de";

    /**
     * GBSDK.sdkVersion() logs and returns this value.
     */
    public static final String SDKVersion = "6.0.2";

    public static final String MARKET_GAMEBEGIN = "GameBegin";
    public static final String MARKET_TAPTAP = "TapTap";
    public static final String MARKET_DEFAULT = "GooglePlay";

    public static final String GAME_COIN = "gameCoin";
    public static final String SERVER_ID = "serverId";
    public static final String ROLE_LEVEL = "roleLevel";
    public static final String ROLE_NAME = "roleName";
    public static final String ROLE_ID = "roleId";

    public static final String TOPUP_MONEY = "topupMoney";

    /**
     * GBSDK.onActivityResult compares requestCode with this value, 18, to decide whether
     * GoogleIapManager receives the result.
     */
    public static final int GOOGLE_IAP_REQUEST_CODE = 18;

}
