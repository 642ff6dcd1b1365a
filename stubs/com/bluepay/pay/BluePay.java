// Stand-in for the BluePay SDK's BluePay: only the members this SDK calls; it never takes real money.
package com.bluepay.pay;

import android.app.Activity;
import android.util.Log;

/**
 * Every pay method asks callback.onPrepared() for a tid, checks its input and answers through
 * callback.onFinished before returning. Bad input (no activity, empty transaction id, a price that
 * is empty or not a positive number, an empty card number) answers 400. Valid input answers 603:
 * the player did not pay.
 *
 * Test hook: setPaidForTest(true) makes valid payments answer 200 instead. Only a test's own call
 * may set it; it is false by default and nothing in the SDK or this stand-in sets it.
 */
public class BluePay {

    public static final String TAG = "BluePayStub";

    public static final int CODE_PAID = 200;
    public static final int CODE_BAD_INPUT = 400;
    public static final int CODE_NOT_PAID = 603;

    private static BluePay instance;
    private static volatile boolean landscape;
    private static volatile boolean paidForTest;

    private BluePay() {
    }

    public static synchronized BluePay getInstance() {
        if (instance == null) {
            instance = new BluePay();
        }
        return instance;
    }

    public static void setLandscape(boolean isLandscape) {
        landscape = isLandscape;
    }

    /** For tests only: whether valid payments are paid (200) rather than unpaid (603). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    public void payBySMSV2(Activity activity, String transactionId, String currency, String price,
                           int smsId, String propsName, String promotionId, boolean showUi,
                           IPayCallback callback) {
        String problem = checkPrice(activity, transactionId, price);
        finish("payBySMSV2", "transactionId=" + transactionId + " currency=" + currency
                + " price=" + price + " smsId=" + smsId + " propsName=" + propsName, problem, transactionId, callback);
    }

    public void payByWallet(Activity activity, String customId, String transactionId, String currency,
                            String price, String propsName, String publisher, String scheme,
                            boolean showUi, IPayCallback callback) {
        String problem = checkPrice(activity, transactionId, price);
        finish("payByWallet", "customId=" + customId + " transactionId=" + transactionId
                + " currency=" + currency + " price=" + price + " propsName=" + propsName
                + " publisher=" + publisher + " scheme=" + scheme, problem, transactionId, callback);
    }

    public void payByCashcard(Activity activity, String customId, String transactionId, String propsName,
                              String publisher, String cardNo, String serialNo, IPayCallback callback) {
        String problem = checkCommon(activity, transactionId);
        if (problem == null && isEmpty(cardNo)) {
            problem = "empty card number";
        }
        finish("payByCashcard", "customId=" + customId + " transactionId=" + transactionId
                + " propsName=" + propsName + " publisher=" + publisher + " cardNo=" + cardNo
                + " serialNo=" + serialNo + " landscape=" + landscape, problem, transactionId, callback);
    }

    public void payByBank(Activity activity, String transactionId, String currency, String price,
                          String propsName, String publisher, boolean showUi, IPayCallback callback) {
        String problem = checkPrice(activity, transactionId, price);
        finish("payByBank", "transactionId=" + transactionId + " currency=" + currency
                + " price=" + price + " propsName=" + propsName + " publisher=" + publisher,
                problem, transactionId, callback);
    }

    public void payBySMS(Activity activity, String transactionId, String currency, String price,
                         int smsId, String propsName, boolean showUi, IPayCallback callback) {
        String problem = checkPrice(activity, transactionId, price);
        finish("payBySMS", "transactionId=" + transactionId + " currency=" + currency
                + " price=" + price + " smsId=" + smsId + " propsName=" + propsName,
                problem, transactionId, callback);
    }

    private static String checkCommon(Activity activity, String transactionId) {
        if (activity == null) {
            return "no activity";
        }
        if (isEmpty(transactionId)) {
            return "empty transaction id";
        }
        return null;
    }

    private static String checkPrice(Activity activity, String transactionId, String price) {
        String problem = checkCommon(activity, transactionId);
        if (problem != null) {
            return problem;
        }
        if (isEmpty(price)) {
            return "empty price";
        }
        try {
            if (Double.parseDouble(price.trim()) <= 0) {
                return "price is not positive: " + price;
            }
        } catch (NumberFormatException e) {
            return "price is not a number: " + price;
        }
        return null;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Logs the payment in one line and answers the callback. */
    private static void finish(String method, String details, String problem, String transactionId,
                               IPayCallback callback) {
        String tid = callback == null ? null : callback.onPrepared();
        if (isEmpty(tid)) {
            tid = ClientHelper.generateTid();
        }
        int code;
        String desc;
        if (problem != null) {
            code = CODE_BAD_INPUT;
            desc = problem;
        } else if (paidForTest) {
            code = CODE_PAID;
            desc = "paid";
        } else {
            code = CODE_NOT_PAID;
            desc = "the player did not pay";
        }
        Log.i(TAG, method + " " + details + " tid=" + tid + " code=" + code + " desc=" + desc);
        if (callback != null) {
            callback.onFinished(new BlueMessage(code, desc, transactionId, tid));
        }
    }
}
