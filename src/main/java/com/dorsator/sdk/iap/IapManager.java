/*
 * Opens the server-hosted payment page in a WebView for one product, once a user and a server id
 * are known, and reports the outcome once to the caller's listener. buy() stores the activity and
 * listener, then startBuy builds a signed query and shows the page. Closing the page reports "User
 * Cancel", and onResult reports any other outcome. After the first report the listener is cleared,
 * so later reports are ignored.
 */
package com.dorsator.sdk.iap;

import android.app.Activity;
import android.util.Log;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.tracker.TrackerManager;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.ui.webview.jsjava.GBCharge;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.dialog.ToastHelper;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class IapManager {

    private static String TAG = "GBIAPManager";
    private static IapManager instance;



    private Activity activity;
    /**
     * Holds only one pending caller; a new buy() replaces it without notifying the previous one.
     */
    private GBSDKListener purchaseListener;

    public static synchronized IapManager getInstance() {
        if (instance == null) {
            instance = new IapManager();
        }

        return instance;
    }

    // Buy Goods
    private void startBuy(String productId, String callback) {
        //打开购买页面时加载Loading
        if (SdkConfig.getInstance().gameConfig.showLoading) {
            // Every early return below dismisses this dialog before reporting failure.
            LoadingDialog.showLoading(activity);
        }

        // Settings Parameters
        Map<String, String> paramMap = new HashMap<>();
        if (null == SdkConfig.getInstance().user) {
            Logger.warn("GBSDK", "用户信息为空了");
            LoadingDialog.dismissLoading();
            onResult(false, "user is null");
            return;
        }
        paramMap.put("uid", SdkConfig.getInstance().user.uid);


        if (null == SdkConfig.getInstance().serverId) {
            Log.e("GBSDK", "serverId is null,区服id为空，请先调用\"GBSDK.getInstance().serverInfo(playMap);\"具体请查看文档和demo");
            // The toast is shown only in debug or autoLogin mode; the log line is always written.
            if (SdkConfig.getInstance().debugMode || SdkConfig.getInstance().autoLogin) ToastHelper.showToast(activity, "serverId is null,区服id为空，请先调用\"GBSDK.getInstance().serverInfo(playMap);\"具体请查看文档和demo");
            LoadingDialog.dismissLoading();
            onResult(false, "serverId is null");
            return;
        } else {
            paramMap.put("serverId", SdkConfig.getInstance().serverId);
        }
        paramMap.put("productId", productId);
        // The quantity is fixed at one per purchase.
        paramMap.put("quantity", "1");
        paramMap.put("callback", callback);

        /**
         * Build the signed query string
         */
        String param = HttpClient.buildSignedQuery(paramMap);
        String configurl = ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin, ServerUrls.PAY_PAGE);
        // The signed parameters are appended to the pay page URL chosen by the autoLogin flag.
        String url = HttpClient.appendQuery(configurl, param);
        WebViewManager.getInstance().showWithListener(activity, url, "GBSDK", GBCharge.class, new GBSDKListener(){

            @Override
            public void message(boolean hide) {
                super.message(hide);
                // Any message from the page is treated as a cancel, whatever the hide value.
                cancelPending();
            }
        });

        // The click is tracked after the page has been requested to open.
        TrackerManager.getInstance().trackPurchaseClick(productId);
    }

    private void cancelPending() {
        if (purchaseListener != null) {
            purchaseListener.purchase(false, "User Cancel");
            purchaseListener = null;
        }
    }

    public void buy(Activity activity, String productId, String callback, GBSDKListener listener) {

        this.activity = activity;
        this.purchaseListener = listener;

        startBuy(productId, callback);
    }

    /**
     * Has no effect once the listener has already reported, whether from a cancel or an earlier
     * result.
     */
    public void onResult(boolean result, String message) {
        if (purchaseListener != null) {
            purchaseListener.purchase(result, message);
            purchaseListener = null;
        }
    }

}
