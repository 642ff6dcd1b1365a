/*
 * Serves as the single public entry point a game calls into. initSDK stores the host activity and
 * sets up locale, screen scaling, configuration, tracking and an update check, and the other
 * methods hand login, payment, tracking and lifecycle calls to manager singletons. The stored
 * activity is shared state: the activity-less buy overload, the older permission callback,
 * setSDKPermission, backPressed and the language methods all read it, so initSDK should run first.
 * The host activity must forward its activity results and permission results here so that each
 * login, web view and payment handler sees them.
 */
package com.dorsator.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.util.Log;

import com.dorsator.sdk.api.task.ConfigLoader;
import com.dorsator.sdk.api.task.UpdateChecker;
import com.dorsator.sdk.facebook.FacebookLogin;
import com.dorsator.sdk.googleplay.GooglePlayLogin;
import com.dorsator.sdk.iap.GoogleIapManager;
import com.dorsator.sdk.iap.IapManager;
import com.dorsator.sdk.line.LineLogin;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.tracker.TrackerManager;
import com.dorsator.sdk.twitter.TwitterManager;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.privacy.PrivacyPolicyDialog;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.ui.webview.jsjava.GBCharge;
import com.dorsator.sdk.util.screen.ScreenAdapter;
import com.dorsator.sdk.util.dialog.DialogHelper;
import com.dorsator.sdk.util.locale.LocaleHelper;
import com.dorsator.sdk.util.log.Logger;
import com.dorsator.sdk.util.permission.PermissionHelper;

import java.util.HashMap;

public class GBSDK {
    /**
     * Host activity, set by initSDK or, while still null, by setLanguage(Activity, String); the
     * null checks in the language methods and setSDKPermission test this field.
     */
    private Activity mContext;

    private static GBSDK mInstance;

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static GBSDK getInstance() {
        if (null == mInstance) {
            mInstance = new GBSDK();
        }
        return mInstance;
    }


    /**
     * Stores the market name as the channel in SdkConfig.
     */
    public void setMarket(String _market) {
        SdkConfig.getInstance().setChannel(_market);
    }

    /**
     * Order matters here: mContext is set first because updateRequest reads it at the end, and
     * SdkConfig.init runs before the game id, app key and auto-login flag are written onto it. The
     * screen adapter is given 750.0F as its base value. Logger setup here happens only when
     * autoLogin is true; log() turns logging on regardless.
     */
    public void initSDK(Activity context, String gameId, String appKey, boolean autoLogin) {
        this.mContext = context;
        LocaleHelper.init(mContext);//初始化语言

        /*Android适配*/
        new ScreenAdapter(context.getApplication(), 750.0F).adapt();
        SdkConfig.getInstance().init(context);
        SdkConfig.getInstance().gameId = gameId;
        SdkConfig.getInstance().appKey = appKey;
        SdkConfig.getInstance().autoLogin = autoLogin;
        if (autoLogin) {
            Logger.setup(autoLogin, "GBSDK");
        }
        new ConfigLoader().start(context);

        //初始化参数
        TrackerManager.getInstance().init(context);

        //sdk版本
        sdkVersion();

        //检测更新
        updateRequest();
    }

    /**
     * Calls the four-argument initSDK first so that mContext is set and setLanguage passes its
     * null check instead of only warning.
     */
    public void initSDK(Activity context, String gameId, String appKey, String language, boolean autoLogin) {
        initSDK(context, gameId, appKey, autoLogin);
        setLanguage(language);
    }


    /**
     * Forces SdkConfig debug mode and logging on, independent of the autoLogin flag given to
     * initSDK.
     */
    public void log() {
        SdkConfig.getInstance().debugMode = true;
        Logger.setup(true, "GBSDK");
    }

    /**
     * 登录
     *
     * @param _context activity
     * @param listener 回调函数
     */
    public void login(Context _context, GBSDKListener listener) {
        // Same as the three-argument login with autoLogin false.
        login(_context, false, listener);
    }

    /**
     * 登录
     *
     * @param _context
     * @param listener
     */
    public void login(Context _context, boolean autoLogin, GBSDKListener listener) {
        LoginManager.getInstance().startLogin(_context, autoLogin, listener);
    }

    public void userInfo(Context context) {
        LoginManager.getInstance().showUserInfo(context);
    }

    /**
     * 登出
     *
     * @param context
     */
    public void logout(Context context) {
        LoginManager.getInstance().logoutDefault(context);
    }

    /**
     * 登出
     *
     * @param _context activity
     * @param listener 退出回调
     */
    public void logout(Context _context, GBSDKListener listener) {
        LoginManager.getInstance().logout(_context, listener);
    }

    public void userInfo(Context _context, GBSDKListener listener) {
        LoginManager.getInstance().openUserInfo(_context, listener);
    }

    /**
     * 默认登出返回
     */
    public void setLogoutLister(GBSDKListener listener) {
        // Replaces LoginManager's defaultListener, so a later call overwrites an earlier one.
        LoginManager.getInstance().defaultListener = listener;
    }

    /**
     * 是否登录
     *
     * @return 是否已经登录成功
     */
    public boolean isLogined() {
        // Reads the loggedIn flag held in SdkConfig; this method does not change it.
        return SdkConfig.getInstance().loggedIn;
    }

    /**
     * 公告
     *
     * @param _context activity
     */
    public void bulletin(Context _context) {
        LoginManager.getInstance().openNotice(_context);
    }

    /**
     * 配置变化时重新应用语言，需要在SDK初始化之后调用
     */
    public void configurationChanged(Configuration configuration) {
        // Without a stored activity there is nothing to reapply the locale to, so it only warns;
        // otherwise LocaleHelper.init runs again against the activity saved by initSDK.
        if (mContext == null) {
            Logger.warn("GameBegin SDK语言", "GameBegin SDK语言设置需要在SDK初始化之后");
            return;
        }
        LocaleHelper.init(mContext);
    }

    /**
     * 如果此时已经初始化了SDK，就调用设置语言
     * 內建SDK語言．
     * zh-cn:简体中文　zh-hk:繁体中文
     * en:　英文   　    th:　    泰文
     * id:  　印尼文  　 vi:    越南文
     */
    public void setLanguage(String language) {
        // Before initSDK the call is dropped with a warning and SdkConfig.language keeps its old
        // value; the Activity overload below can set a language earlier.
        if (mContext == null) {
            Logger.warn("GameBegin SDK语言", "GameBegin SDK语言设置需要在SDK初始化之后");
            return;
        }
        LocaleHelper.setLanguage(language);
        // The same string is written to language here and in setLanguage(Activity, String), so
        // keep the two in step.
        SdkConfig.getInstance().language = language;
    }

    /**
     * Unlike the one-argument version, this adopts the given activity when none is stored, so it
     * works before initSDK; an activity that is already stored is kept, not replaced.
     */
    public void setLanguage(Activity _context, String language) {
        if (mContext == null) {
            mContext = _context;
        }
        LocaleHelper.setLanguage(language);
        SdkConfig.getInstance().language = language;
    }

    /**
     * 打开个人中心
     *
     * @param _context activity
     */
    public void personal(Context _context) {
        LoginManager.getInstance().openUserCenter(_context);
    }

    /**
     * 反馈中心
     *
     * @param _context activity
     */
    public void feedback(Context _context) {
        LoginManager.getInstance().openFeedback(_context);
    }

    /**
     * sdk版本
     */
    public String sdkVersion() {
        // Logs the version string on every call; initSDK calls it only for this log line.
        Log.i("GameBegin SDK Version=", GBSDKConstant.SDKVersion);
        return GBSDKConstant.SDKVersion;
    }


    /**
     * 游戏服务器信息
     *
     * @param _params 各个参数的KEY值
     */
    public void serverInfo(HashMap<String, String> _params) {
        // The parameter map goes to trackPlay unchanged.
        TrackerManager.getInstance().trackPlay(_params);
    }

    /**
     * 事件统计
     *
     * @param _key event
     */
    public void track(String _key) {
        // A key with no value goes to trackSimpleEvent; the two overloads below differ only in
        // sending a single string value or a map along with the key.
        TrackerManager.getInstance().trackSimpleEvent(_key, true);
    }

    /**
     * 事件统计
     *
     * @param _params event
     */
    public void track(String _params, String value) {
        TrackerManager.getInstance().trackEvent(_params, value, true);
    }

    /**
     * 事件统计
     *
     * @param _key    event
     * @param _value  参数
     */
    public void track(String _key, HashMap<String, String> _value) {
        TrackerManager.getInstance().trackEventMap(_key, _value, true);
    }

    /**
     * 开始加载
     */
    public void startLoading() {
        // Each start call in this group (loading, guide, update, resource download) has a separate
        // end call below; the SDK does not pair them itself, so each reaches the tracker only when
        // the game makes it.
        TrackerManager.getInstance().trackStartLoading();
    }

    /**
     * 结束加载
     */
    public void endLoading() {
        TrackerManager.getInstance().trackEndLoading();
    }

    /**
     * 时间统计　新手引导
     */
    public void startGuide() {
        TrackerManager.getInstance().trackStartGuide();
    }

    /**
     * 结束新手引导
     */
    public void endGuide() {
        TrackerManager.getInstance().trackEndGuide();
    }

    /**
     * 开始更新
     */
    public void startUpdate() {
        TrackerManager.getInstance().trackStartUpdate();
    }

    /**
     * 结束更新
     */
    public void endUpdate() {
        TrackerManager.getInstance().trackEndUpdate();
    }

    /**
     * 开始资源下载
     */
    public void startResDownload() {
        TrackerManager.getInstance().trackStartResDownload();
    }

    /**
     * 结束资源下载
     */
    public void endResDownload() {
        TrackerManager.getInstance().trackEndResDownload();
    }

    /**
     * 玩家等级
     *
     * @param _level 等级
     */
    public void level(String _level) {
        TrackerManager.getInstance().trackLevel(_level);
    }

    /**
     * 玩家场景
     *
     * @param _scene 场景
     */
    public void scene(String _scene) {
        TrackerManager.getInstance().trackScenes(_scene);
    }

    /**
     * 回到游戏
     *
     * @param _context activity
     */
    public void onResume(Activity _context) {
        // Besides tracking, this runs LocaleHelper.init again on every resume so the SDK language
        // is reapplied to the activity.
        TrackerManager.getInstance().trackReady(_context);
        LocaleHelper.init(_context);
    }


    /**
     * 暂停游戏
     *
     * @param _context activity
     */
    public void onPause(Activity _context) {
        TrackerManager.getInstance().trackPause(_context);
    }

    /**
     * 停止游戏
     *
     * @param _context activity
     */
    public void onStop(Activity _context) {
        TrackerManager.getInstance().trackStop(_context);
    }

    /**
     * 开始游戏
     *
     * @param _context activity
     */
    public void onStart(Activity _context) {
        TrackerManager.getInstance().trackStart(_context);
    }

    /**
     * 结束游戏
     *
     * @param _context activity
     */
    public void onDestroy(Activity _context) {
        TrackerManager.getInstance().trackDestroy(_context);
    }

    /**
     * 购买商品
     *
     * @param _context       activity
     * @param _purchaseKey   商品ID
     * @param _extraString   附加参数
     * @param purchaseResult 支付结果
     */
    public void buy(Activity _context, String _purchaseKey, String _extraString, GBSDKListener purchaseResult) {
        IapManager.getInstance().buy(_context, _purchaseKey, _extraString, purchaseResult);
    }

    /**
     * 购买商品
     *
     * @param _purchaseKey   商品ID
     * @param _extraString   附加参数
     * @param purchaseResult 支付结果
     */
    public void buy(String _purchaseKey, String _extraString, GBSDKListener purchaseResult) {
        // Uses the stored activity, so this overload needs initSDK (or the Activity form of
        // setLanguage) to have run first.
        IapManager.getInstance().buy(mContext, _purchaseKey, _extraString, purchaseResult);
    }

    /**
     * Activity的回调函数
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every login handler and the web view manager receive every result and filter it
        // themselves; only the Google IAP manager is gated here, getting results only when
        // requestCode equals GOOGLE_IAP_REQUEST_CODE (18).
        TwitterManager.getInstance().onActivityResult(requestCode, resultCode, data);
        FacebookLogin.getInstance().handleActivityResult(requestCode, resultCode, data);
        GooglePlayLogin.getInstance().handleActivityResult(requestCode, resultCode, data);
        LineLogin.getInstance().handleActivityResult(requestCode, resultCode, data);
        WebViewManager.getInstance().onActivityResult(requestCode, resultCode, data);
        if (requestCode == GBSDKConstant.GOOGLE_IAP_REQUEST_CODE) {
            GoogleIapManager.getInstance().onActivityResult(requestCode, resultCode, data);
        }
    }

    //Activity 的回调函数
    @Deprecated
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This older form uses the stored mContext instead of a passed activity; otherwise it
        // matches the overload below: tracker first, then PermissionHelper with the shared
        // callback, then GBCharge.
        TrackerManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(mContext, requestCode, permissions, grantResults, mPermissionGrant);
        GBCharge.permissionGrant(mContext, requestCode, permissions, grantResults);

    }

    //Activity 的回调函数
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        TrackerManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults, mPermissionGrant);
        GBCharge.permissionGrant(activity, requestCode, permissions, grantResults);

    }

    /**
     * Shared static callback for PermissionHelper; on a grant it only writes a log line, and only
     * when the request code is PermissionHelper.CODE_MULTI_PERMISSION.
     */
    private static PermissionHelper.PermissionCallback mPermissionGrant = new PermissionHelper.PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
            // 103: 支付权限
            if (requestCode != PermissionHelper.CODE_MULTI_PERMISSION) {
                return;
            }
            Log.i("FortumoActivity", "CODE_PAY_PERMISSION grant");
        }
    };

    /**
     * The permission list is always stored in SdkConfig, but the runtime request is made only when
     * an activity is already stored.
     */
    public void setSDKPermission(String[] permission) {
        SdkConfig.getInstance().logEnabled = true;
        SdkConfig.getInstance().permissions = permission;
        if (mContext != null) {
            PermissionHelper.requestMultiPermissions(mContext, permission, mPermissionGrant);
        }
    }


    public void showWebView(Activity activity, String url) {
        // WebViewManager's visible flag, set by this kind of call, is what backPressed checks
        // before showing the exit dialog.
        WebViewManager.getInstance().show(activity, url);
    }

    /*
     * 带回调的隐私协议 with listener
     * */
    public static void privacyPolicy(Activity activity, boolean agreed, String extraString, GBSDKListener listener) {
        // Static and reads no instance state, so it can run before initSDK; the dialog receives
        // the activity, the agreed flag and the listener.
        new PrivacyPolicyDialog(activity, agreed, listener);
    }


    /**
     * Builds the store details URL from this app's package name and hands it to whatever app
     * handles ACTION_VIEW for that URI.
     */
    public void goGooglePlay(Context context) {
        String appPackageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
        context.startActivity(intent);
    }

    private void updateRequest() {
        // Called once from initSDK after mContext has been set.
        new UpdateChecker().checkUpdate(mContext);
    }

    /*
     * 返回//退出游戏
     * 默认退出
     * */
    public void backPressed(GBSDKListener listener) {
        // Returns silently until SdkConfig reports initialized. The texts come from the stored
        // activity's string resources with an empty title, and the exit-OK label is passed as
        // okBtn and the exit-NO label as cancelBtn.
        if (!SdkConfig.getInstance().initialized) return;
        String msg = mContext.getString(R.string.gb_exit_game);
        String leftBtn = mContext.getString(R.string.gb_exit_NO);
        String rightBtn = mContext.getString(R.string.gb_exit_OK);
        String title = "";
        backPressed(title, msg, rightBtn, leftBtn, listener);
    }

    /*
     * 返回//退出游戏
     * 网页打开时先关闭网页，否则弹出退出确认框
     * */
    public void backPressed(String title, String msg, String okBtn, String cancelBtn, GBSDKListener listener) {
        if (!SdkConfig.getInstance().initialized) return;
        // The back action first closes an open web view and stops there; the exit dialog appears
        // only when no web view is visible.
        if (WebViewManager.getInstance().visible) {
            WebViewManager.getInstance().close();
            return;
        }
        DialogHelper.showCancelableDialog(mContext, title, msg, cancelBtn, okBtn, new GBSDKListener() {
            @Override
            public void message(int message) {
                super.message(message);
                Logger.warn("backPressed", message + "");
                // The app exits only when the dialog reports DialogInterface.BUTTON_NEGATIVE. The
                // listener gets message(true) before the activity finishes and System.exit(0) ends
                // the process, so any saving must happen inside that callback. Other buttons only
                // log.
                if (message == DialogInterface.BUTTON_NEGATIVE) {
                    if (listener != null) {
                        listener.message(true);
                    }
                    GBSDK.this.mContext.finish();
                    System.exit(0);
                }
            }
        });
    }

}
