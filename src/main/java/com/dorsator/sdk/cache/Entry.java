/*
 * Holds one purchase: the item type, raw purchase JSON and signature as given, plus productId and
 * developerPayload read out of that JSON. The constructor throws JSONException if the text is not
 * a JSON object; a missing field becomes an empty string.
 */
package com.dorsator.sdk.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, made from the purchase JSON and its signature.
 */
public class Entry implements KeyedItem {
    private String itemType;
    private String sku;
    private String developerPayload;
    private String originalJson;
    private String signature;

    public Entry(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        sku = json.optString("productId");
        developerPayload = json.optString("developerPayload");
    }

    /**
     * The key is the sku, so two entries with the same productId share a key.
     */
    @Override
    public String getKey() {
        return sku;
    }

    public String getSku() {
        return sku;
    }

    public String getGroupKey() {
        return itemType;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
