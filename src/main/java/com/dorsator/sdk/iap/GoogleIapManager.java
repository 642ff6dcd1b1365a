/*
 * Runs Google Play in-app billing through BillingHelper for purchases started from a WebView.
 * purchase() stores the sku, player JSON and JS callback, then setup() recreates the helper; on
 * successful setup it queries inventory, reports owned configured products to the receipt server,
 * and then launches the purchase flow for the stored sku. Purchase results go through
 * notifyResult, which queues the entry in pendingPurchases and posts it via ReceiptRequest. A
 * reply echoing status "-2" consumes matching entries on the UI thread, and a successful consume
 * reports "1". The host activity must forward onActivityResult for the flow to finish.
 */
package com.dorsator.sdk.iap;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorsator.sdk.GBSDKConstant;
import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.receipt.net.ReceiptRequest;
import com.dorsator.sdk.iap.cache.BillingHelper;
import com.dorsator.sdk.iap.cache.BillingResult;
import com.dorsator.sdk.cache.Entry;
import com.dorsator.sdk.cache.Registry;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.log.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

public class GoogleIapManager {

    private static String TAG = "GBGoogleIAPManager";
    private static GoogleIapManager instance;
    private Activity activity;
    private WebView webView;
    private String callbackJs;
    private String successSku;
    private String successCallback;
    /**
     * Set only in the setup callback and not cleared by dispose().
     */
    private boolean setupDone;// 是否加载成功，服务是否正常
    private boolean alreadyOwned = false;
    /**
     * Replaced on every setup() and set to null by dispose(); the listeners below return early
     * when it is null.
     */
    public BillingHelper helper;

    private BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {

        @Override
        public void onIabPurchaseFinished(BillingResult result, Entry purchase) {
            if (helper == null) {
                Logger.warn(TAG, "mHelper is null.");
                return;
            }
            if (result.isFailure()) {
                // Any failure runs the page's JS callback so the page can end its purchase state.
                notifyBuyFinished();
                //响应码为7时表示已拥有该商品，重新查询购买记录
                if (result.getResponse() == 7) {
                    alreadyOwned = true;
                    try {
                        // Re-querying also relaunches the purchase flow, because the inventory
                        // callback launches successSku whenever it is still set.
                        helper.queryInventoryAsync(inventoryListener);
                    } catch (BillingHelper.BillingException e) {
                        e.printStackTrace();
                    }
                }
                Logger.warn(TAG, "购买失败");
                Logger.warn(TAG, "购买失败 result.getResponse = " + result.getResponse());
                Logger.warn(TAG, "购买失败 result.toString = " + result.toString());
                return;
            }

            if (verifyPurchase(purchase) == false) {
                Logger.warn(TAG, "Error purchasing. Authenticity verification failed.");
                return;
            }
            // A result for a different sku is reported as status "0" with no entry, so nothing is
            // queued or consumed.
            if (purchase.getSku().equals(successSku)) {
                Logger.warn(TAG, "Purchase successful.");
                // Status "-2" marks a bought but unconsumed purchase; the server's reply to it
                // triggers consumption.
                notifyResult("-2", purchase,
                        result.getResponse() + ":" + result.getMessage());
            } else {
                Logger.warn(TAG, "Purchase sku is not equals.");
                notifyResult("0", null, "Purchase sku is not equals.");
            }
        }
    };

    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {

        @Override
        public void onConsumeFinished(Entry purchase, BillingResult result) {
            Logger.warn(TAG, "消耗回调 result message: "
                    + result.getMessage());
            if (helper == null) {
                notifyResult("-1", purchase,
                        result.getResponse() + ":mHelper is null.");
                return;
            }
            if (result.isSuccess()) {
                // The reply to this "1" report runs the page's JS callback instead of consuming
                // again.
                notifyResult("1", purchase, result.getResponse() + ":"
                        + result.getMessage());
                //消耗掉后，从集合中清除该交易
                for (Entry e : pendingPurchases) {
                    if (e.getDeveloperPayload().equalsIgnoreCase(purchase.getDeveloperPayload())) {
                        pendingPurchases.remove(e);
                        break;
                    }
                }
            } else {
                Logger.warn(TAG, "Error while consuming: " + result);
            }
        }
    };

    private BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {

        @Override
        public void onQueryInventoryFinished(BillingResult result, Registry inventory) {
            // activity must already be set by setup() for this Toast.
            if (result.isFailure()) {
                // handle error
                Toast.makeText(activity, "error", Toast.LENGTH_LONG).show();
            } else {
                // Each configured product that is still owned is reported as "-2" so an earlier
                // unconsumed purchase can be recovered; the reports are asynchronous and the
                // launch below does not wait for them.
                List<String> productids = SdkConfig.getInstance().gameConfig.productIdSet;
                for (String productid : productids) {
                    Entry ePurchase = inventory.getEntry(productid);
                    if (ePurchase != null) {
                        Logger.warn(TAG, "需要处理的productId = " + productid);
                        notifyResult("-2", ePurchase,
                                result.getResponse() + ":" + result.getMessage());
                    }
                }
            }

            // Runs after both success and failure of the query.
            if (successSku != null) {
                launchPurchase(successSku, successCallback);
            }
        }
    };
    /**
     * Entries reported to the server and waiting to be consumed; they are matched by developer
     * payload against the topupId the server returns.
     */
    private ArrayList<Entry> pendingPurchases = new ArrayList<Entry>();

    GoogleIapManager() {
    }

    /**
     * Lazily created, process-wide instance shared by all callers.
     */
    public static synchronized GoogleIapManager getInstance() {
        if (instance == null) {
            instance = new GoogleIapManager();
        }

        return instance;
    }


    private void consumePurchase(final Entry purchase, BillingHelper.ConsumeListener listener) {
        try {
            // If consumeAsync throws, the error is only printed and the consume listener is not
            // called.
            helper.consumeAsync(purchase, listener);
        } catch (BillingHelper.BillingException e) {
            e.printStackTrace();
        }

    }

    private void notifyResult(String status, Entry purchase, String message) {
        // The comparator orders keys as String.compareTo does, so the four keys iterate as
        // message, purchaseData, purchaseSign, status (for example, "purchaseData" sorts before
        // "purchaseSign" because 'D' is below 'S').
        TreeMap<String, String> params = new TreeMap<String, String>(
                new Comparator<String>() {
                    public int compareKeys(String o1, String o2) {
                        return o1.compareTo(o2);
                    }

                    @Override
                    public int compare(String arg0, String arg1) {
                        return compareKeys(arg0, arg1);
                    }
                });

        // Empty strings keep all four keys in the request when no entry is given.
        String purchaseData = "";
        String purchaseSign = "";
        if (purchase != null) {
            purchaseData = purchase.getOriginalJson();
            purchaseSign = purchase.getSignature();
            // Every non-null entry is queued, including re-reports of the same purchase.
            pendingPurchases.add(purchase);
        }

        params.put("status", status);
        params.put("purchaseData", purchaseData);
        params.put("purchaseSign", purchaseSign);
        params.put("message", message);

        new ReceiptRequest().verifyReceipt(params, new GBSDKListener() {

            @Override
            public void purchase(boolean result, String message,
                                 final String productid, final String status) {
                super.purchase(result, message, productid, status);
                // The reply may arrive off the main thread, so billing and WebView work is moved
                // to the UI thread; activity must be set by then.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // status is the status this request sent, echoed back by ReceiptRequest,
                        // and productid is the server's topupId; every queued entry whose payload
                        // matches it, ignoring case, is consumed.
                        if (status != null && status.equalsIgnoreCase("-2")) {
                            for (Entry e : pendingPurchases) {
                                Log.i(TAG, "getDeveloperPayload =" + e.getDeveloperPayload());

                                if (e.getDeveloperPayload().equalsIgnoreCase(productid)) {
                                    Log.i(TAG, "topupId = " + productid);
                                    consumePurchase(e, consumeListener);
                                }
                            }
                        } else if (status != null && status.equalsIgnoreCase("1")) {
                            notifyBuyFinished();
                        }

                    }
                });

            }

        });
    }

    private boolean verifyPurchase(Entry purchase) {
        purchase.getDeveloperPayload();
        return true;
    }

    private void notifyBuyFinished() {
        Logger.warn(TAG, "onBuyFinish =" + callbackJs);
        // Nothing runs when no callback was given, and webView must have been set by purchase().
        if (callbackJs != null && !callbackJs.equals("")) {
            webView.loadUrl("javascript:" + callbackJs);
        }
    }

    // 接收google服务的购买结果
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "requestCode =" + requestCode);
        Logger.debug(TAG, "data =" + data);
        switch (requestCode) {
            case GBSDKConstant.GOOGLE_IAP_REQUEST_CODE:
                if (helper.handleActivityResult(requestCode, resultCode, data)) {
                    return;
                }
                break;
        }
    }

    public void setup(final Activity context) {
        // Each call tears down any previous helper so every purchase starts with a fresh billing
        // connection.
        this.dispose();
        this.activity = context;
        String base64EncodedPublicKey = SdkConfig.getInstance().gameConfig.googleBase64;
        if (base64EncodedPublicKey == null) {
            Logger.warn(TAG, "Google Play的Base64为空");
            // With no key the helper stays null and no purchase is launched.
            return;
        }
        Logger.warn(TAG, "Creating IAB helper.");
        helper = new BillingHelper(activity,
                base64EncodedPublicKey);

        Logger.warn(TAG, "Starting setup.");
        helper.startSetup(new BillingHelper.SetupListener() {
            public void onSetupFinished(BillingResult result) {
                Logger.warn(TAG, "Setup finished.");

                Logger.warn(TAG, "Setup finished. result message = " + result.getMessage());
                // On failure no inventory query runs, so the pending sku is never launched from
                // this path.
                if (!result.isSuccess()) {
                    // There was a problem.
                    Log.i(TAG, "设备不支持（Goolge Play）billing支付功能,或者账号不在测试列表里面");
                    return;
                }
                // setup success
                setupDone = true;
                // Have we been disposed of in the meantime? If so, quit.
                if (helper == null) {
                    return;
                }

                Logger.debug(TAG, "Setup successful. Querying inventory.");
                try {

                    // The inventory callback is what finally calls launchPurchase.
                    helper.queryInventoryAsync(inventoryListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // 购买接口
    public void purchase(WebView webView, final String sku,
                              String playerJson, String callbackJs) {
        this.successSku = sku;
        // The sku and player JSON are kept so the inventory callback can launch the flow after
        // setup finishes.
        this.successCallback = playerJson;
        this.webView = webView;
        this.callbackJs = callbackJs;

        // The WebView must be hosted in an Activity, or this cast throws ClassCastException.
        setup((Activity) webView.getContext());

    }


    public void launchPurchase(final String sku, final String callback) {
        //购买前先关闭Loading
        if (SdkConfig.getInstance().gameConfig.showLoading) {
            // The loading dialog is closed before Google's purchase UI appears.
            LoadingDialog.dismissLoading();
        }

        Logger.warn(TAG, "Problem setting up In-app Billing: " + sku);
        // When setup has not succeeded, the method only logs and returns; neither the page nor any
        // listener is told.
        if (!setupDone) { //当服务未成功加载并异常时给出提示信息
            String base64EncodedPublicKey = SdkConfig.getInstance().gameConfig.googleBase64;
            if (base64EncodedPublicKey != null && base64EncodedPublicKey != "") {
                Log.i(TAG, "设备不支持（Goolge Play）billing支付功能,或者账号不在测试列表里面");
            } else {
                Log.i(TAG, "没有base64的数值");
            }
            return;
        } else {
            try {
                helper.launchPurchaseFlow(activity,
                        sku, GBSDKConstant.GOOGLE_IAP_REQUEST_CODE, purchaseListener, callback);
            } catch (BillingHelper.BillingException e) {
                e.printStackTrace();
            }
        }
    }

    public void dispose() {
        if (helper != null) {
            try {
                helper.dispose();
            } catch (BillingHelper.BillingException e) {
                e.printStackTrace();
            }
        }
        // The helper is cleared even if its dispose throws, so later callbacks see null and stop.
        helper = null;
    }

}
