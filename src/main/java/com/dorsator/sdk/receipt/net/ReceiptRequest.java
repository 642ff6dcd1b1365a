/*
 * Sends a signed purchase report to the Google wallet receipt endpoint with a retrying POST and
 * passes the server's verdict to the listener. The listener also receives the status this request
 * sent, so the caller can tell which kind of report a reply belongs to.
 */
package com.dorsator.sdk.receipt.net;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.log.Logger;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptRequest {

    private static String TAG = "GBHttpReceiptRequest";

    public void verifyReceipt(TreeMap<String, String> params, final GBSDKListener listener){
        final String paramStr = HttpClient.buildSignedQuery(params);
        Logger.warn(TAG, "paramStr = " + paramStr);
        final String url = ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin , ServerUrls.GOOGLE_WALLET_RECEIPT_API);
        Logger.warn(TAG , "url = " + url);
        // This is read before sending so it can be handed back unchanged with the reply.
        final String state = params.get("status");
        HttpClient.postWithRetry(url, paramStr ,0L, 5000L, new HttpClient.ResponseCallback() {

            @Override
            public void onResponse(String receipt) {
                Logger.warn(TAG, "receipt = " + receipt);
                try {
                    JSONObject jsonObject = new JSONObject(receipt);
                    // If "status" is missing or not a boolean, getBoolean throws, and the listener
                    // is not called.
                    boolean status = jsonObject.getBoolean("status");
                    JSONObject data  = jsonObject.optJSONObject("data");
                    String message = "";
                    String productid = "";
                    if (data != null) {
                        message = data.optString("message");
                        // Without a data object, the message and topupId stay empty strings.
                        productid = data.optString("topupId");
                    }
                    if (listener != null) {
                        // The topupId is passed as productid, and the request's own status is
                        // passed as the fourth argument.
                        listener.purchase(status,message, productid,state);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });
    }
}
