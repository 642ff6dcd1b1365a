/*
 * Static handlers for payment calls from web pages: Google purchases, BluePay payments, charge
 * tracking, logout, binding and top-up results. A BluePay request enters callBluePay, which on
 * Android 6.0 and later first asks for permissions and parks the web view, JSON and callback in
 * static fields; the activity's permission result, forwarded through permissionGrant, resumes it
 * in callBluePayGrant. That initialises the BluePay client, reports the init code to the page and,
 * on code 200, buyWithBluePay parses the order and starts the chosen payment, answering the page's
 * callback with the final code and a text.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import com.bluepay.interfaceClass.BlueInitCallback;
import com.bluepay.pay.BlueMessage;
import com.bluepay.pay.BluePay;
import com.bluepay.pay.Client;
import com.bluepay.pay.ClientHelper;
import com.bluepay.pay.IPayCallback;
import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.iap.GoogleIapManager;
import com.dorsator.sdk.iap.IapManager;
import com.dorsator.sdk.model.OrderInfo;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.tracker.TrackerManager;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.util.log.Logger;
import com.dorsator.sdk.util.permission.PermissionHelper;
import com.dorsator.sdk.util.permission.PermissionHelper.PermissionCallback;

public class GBCharge {

    /**
     * Written by both setTopupResult and pruchaseResult.
     */
    private static String topupResult;
    private static String TAG = "GBCharge";

    /**
     * The pending BluePay request, held across the permission dialog; isRequestBluePay marks that
     * one is outstanding.
     */
    private static WebView mWebView;
    private static String mJson;
    private static JsCallback mJsCallback;
    private static boolean isRequestBluePay;

    public static void GoogleWallet(WebView webView, String sku, String orderId, String payload) {
        GoogleIapManager.getInstance().purchase(webView, sku, orderId, payload);
    }

    /**
     * Runs only when a default login listener is registered; once logout completes it reports true
     * to that listener and marks the SDK logged out whatever result arrived.
     */
    public static void afterLogout(WebView webView) {
        if (LoginManager.getInstance().defaultListener != null) {
            LoginManager.getInstance().logout((Activity) webView.getContext(), new GBSDKListener() {
                @Override
                public void logout(boolean result) {
                    super.logout(result);
                    LoginManager.getInstance().defaultListener.logout(true);
                    SdkConfig.getInstance().loggedIn = false;
                }
            });
        }

    }

    public static void buyWithBluePay(final WebView webView, final String json, final JsCallback jsCallback) {
        Logger.warn("json = ", json);
        // OrderInfo parses the JSON and its method field picks the BluePay call below; an
        // unmatched method starts no payment and the callback gets no answer from here.
        final OrderInfo info = new OrderInfo(json);
        IPayCallback payCallback = new IPayCallback() {
            @Override
            public void onFinished(BlueMessage response) {
                String result;
                // Maps BluePay codes to a text for the page, e.g. 200 gives Success, 201 the
                // remaining-steps text, 603 User cancel, any other code Fail; the raw code goes
                // along too.
                if (response.getCode() == 200) {
                    result = "Success";
                } else if (response.getCode() == 201) {
                    result = "Request success, but need to complete the remaining steps.";
                } else if (response.getCode() == 603) {
                    result = "User cancel";
                } else {
                    result = "Fail";
                }
                // The answer is posted through MainThreadPoster with a delay argument of 50
                // instead of sent inline from the payment callback.
                MainThreadPoster.post(50, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            jsCallback.respond(response.getCode(), result);
                        } catch (JsCallback.JsCallbackException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public String onPrepared() {
                // Supplies BluePay with a transaction id generated by ClientHelper.
                return ClientHelper.generateTid();
            }
        };

        final BluePay bluePay = BluePay.getInstance();

        switch (info.method) {
            case "payBySMSV2":
                bluePay.payBySMSV2((Activity) webView.getContext(),
                        info.transactionId,
                        info.currency,
                        info.price,
                        0,
                        info.propsName, "", true, payCallback);
                break;
            case "payByWallet":
                bluePay.payByWallet((Activity) webView.getContext(),
                        info.customId,
                        info.transactionId,
                        info.currency,
                        info.price,
                        info.propsName,
                        info.publisher,
                        info.scheme, true, payCallback);
                break;
            case "payByCashcard":
                // Only the cash card flow is given the screen orientation first.
                BluePay.setLandscape(SdkConfig.getInstance().isLandscape());
                bluePay.payByCashcard((Activity) webView.getContext(),
                        info.customId,
                        info.transactionId,
                        info.propsName,
                        info.publisher,
                        info.cardNo,
                        info.serialNo,
                        payCallback);
                break;
            case "payByBank":
                bluePay.payByBank((Activity) webView.getContext(),
                        info.transactionId,
                        info.currency,
                        info.price,
                        info.propsName,
                        info.publisher, true,
                        payCallback);
                break;
            case "payBySMS":
                bluePay.payBySMS((Activity) webView.getContext(),
                        info.transactionId,
                        info.currency,
                        info.price,
                        0,
                        info.propsName, true, payCallback);

                break;
        }
    }

    public static void callBluePay(WebView webView, final String json, final JsCallback jsCallback) {
        // Below Android 6.0 permissions are granted at install time, so the payment setup starts
        // at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callBluePayGrant(webView, json, jsCallback);
        } else {
            // Kept statically because the permission result arrives later in a separate call; a
            // newer request overwrites an older pending one.
            mWebView = webView;
            mJson = json;
            mJsCallback = jsCallback;
            isRequestBluePay = true;
            PermissionHelper.requestMultiPermissions((Activity) webView.getContext(),
                    mPermissionGrant,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
        }
    }

    public static void callBluePayGrant(final WebView webView, final String json, final JsCallback jsCallback) {
        // Null or empty JSON ends here with no answer to the page.
        if (json != null && !json.equals("")) {
            Client.init((Activity) webView.getContext(), new BlueInitCallback() {
                @Override
                public void initComplete(final String code, final String description) {
                    MainThreadPoster.post(50, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The page hears the init result first, e.g. code "200" responds
                                // 200 with the description, and only then does the purchase start,
                                // so on success the same callback is answered twice; a non-numeric
                                // code throws NumberFormatException here.
                                jsCallback.respond(Integer.parseInt(code), description);
                            } catch (JsCallback.JsCallbackException e) {
                                e.printStackTrace();
                            }

                            if (code.equals("200")) {
                                buyWithBluePay(webView, json, jsCallback);
                            }
                        }
                    });

                }
            });
        }
    }

    /**
     * Only the SMS and phone-state request code resumes a payment, and only while every stored
     * request field is set and a request is marked pending.
     */
    private static PermissionCallback mPermissionGrant = new PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
            switch (requestCode) {
                case PermissionHelper.CODE_SMS_PHONE_STATE:
                    Log.i("pay permssion", "sms phone state grant");
                    if (mWebView != null && mJson != null && mJsCallback != null && isRequestBluePay) {
                        callBluePayGrant(mWebView, mJson, mJsCallback);
                    }
                    break;
            }

        }
    };

    public static void closeWindow(WebView webView) {
        Logger.warn(TAG, "关闭WebView窗口");
        WebViewManager.getInstance().close();
    }


    /**
     * Records the failure with the tracker, then reports false with desc as the message to
     * IapManager.
     */
    public static void onChargeFailed(WebView webView, String code, String desc) {
        TrackerManager.getInstance().trackIAPFailed(code, desc);
        IapManager.getInstance().onResult(false, desc);
    }

    public static void onChargeRequest(WebView webView, String gb_uid,
                                       String gb_username, String totalCharge,
                                       String transactionId, String chargePayLoad,
                                       String billingInfoSource) {
        TrackerManager.getInstance().trackIAPRequest(gb_uid, gb_username, totalCharge, transactionId, chargePayLoad, billingInfoSource);
    }

    /**
     * Records the success with the tracker, then reports true to IapManager.
     */
    public static void onChargeSuccess(WebView webView, String transactionId) {
        TrackerManager.getInstance().trackIAPSuccess(transactionId);
        IapManager.getInstance().onResult(true, "purchase success");
    }

    public static void permissionGrant(Context context, final int requestCode, String[] permissions, int[] grantResults) {
        // Called with the activity's permission result; it is passed on only while a BluePay
        // request is pending, and the pending flag is cleared afterwards either way, so one
        // request resumes at most once.
        if (mWebView != null && mJson != null && mJsCallback != null && isRequestBluePay) {
            PermissionHelper.onRequestPermissionsResult((Activity) context,
                    requestCode, permissions, grantResults, mPermissionGrant);
        }

        isRequestBluePay = false;
    }

    /**
     * Same effect as setTopupResult.
     */
    public static void pruchaseResult(WebView webView, String type) {
        topupResult = type;
        Logger.warn(TAG, "setTopupResult = " + type);
    }

    public static void setHidePayPage(WebView webView, boolean hide) {
    }


    public static void setTopupResult(WebView webView, String type) {
        topupResult = type;
        Logger.warn(TAG, "setTopupResult = " + type);
    }

    public static void tokenExpire(WebView webView) {

    }

    public static void webBinding(WebView webView) {
        // Opens the login screen from the page's activity with no listener.
        LoginManager.getInstance().showLoginFrom((Activity) webView.getContext(), null);
    }

    /**
     * Only logs its arguments.
     */
    public static void wxPay(WebView webView, String jsonString, String callback) {
        Logger.warn(TAG, "jsonString = " + jsonString);
        Logger.warn(TAG, "callback = " + callback);
    }
}
