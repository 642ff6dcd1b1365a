// Stands in for Google Play billing (the IAB helper): only the members GoogleIapManager calls.
package com.dorsator.sdk.iap.cache;

import android.app.Activity;
import android.content.Intent;

import com.dorsator.sdk.cache.Entry;
import com.dorsator.sdk.cache.Registry;

import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A local store in place of Google Play. Owned (paid, not consumed) purchases are kept for the
 * process. Calls back synchronously.
 *
 * A purchase is started with startActivityForResult and finished by handleActivityResult, and is
 * UNPAID by default: it ends as "User canceled". Test hooks, only for a test's own call:
 * setPaidForTest(true) makes the next results with RESULT_OK pay; resetForTest() clears the owned
 * purchases and the paid flag.
 */
public class BillingHelper {

    private static final String ACTION_PURCHASE = "com.dorsator.sdk.iap.cache.PURCHASE";
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final List<Entry> owned = new ArrayList<Entry>();
    private static boolean paidForTest = false;

    private Activity activity;
    private String base64PublicKey;
    private boolean setupDone;
    private boolean disposed;

    // the purchase waiting for its activity result
    private boolean pending;
    private int pendingRequestCode;
    private String pendingSku;
    private String pendingPayload;
    private PurchaseListener pendingListener;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, Registry inventory);
    }

    public interface PurchaseListener {
        void onIabPurchaseFinished(BillingResult result, Entry purchase);
    }

    public interface ConsumeListener {
        void onConsumeFinished(Entry purchase, BillingResult result);
    }

    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public BillingHelper(Activity activity, String base64PublicKey) {
        this.activity = activity;
        this.base64PublicKey = base64PublicKey;
    }

    // Test hook: only a test's own call may make purchases pay.
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    // Test hook: forgets the owned purchases and the paid flag.
    public static void resetForTest() {
        synchronized (owned) {
            owned.clear();
        }
        paidForTest = false;
    }

    public void startSetup(SetupListener listener) {
        BillingResult result;
        if (activity != null && base64PublicKey != null && base64PublicKey.length() > 0) {
            setupDone = true;
            result = new BillingResult(0, "Setup successful.");
        } else {
            result = new BillingResult(3, "Billing service unavailable on device.");
        }
        if (listener != null) {
            listener.onSetupFinished(result);
        }
    }

    public void queryInventoryAsync(InventoryListener listener) throws BillingException {
        checkReady("queryInventory");
        Registry inventory = new Registry();
        synchronized (owned) {
            for (Entry entry : owned) {
                inventory.addEntry(entry);
            }
        }
        if (listener != null) {
            listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), inventory);
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   PurchaseListener listener, String developerPayload) throws BillingException {
        checkReady("launchPurchaseFlow");
        if (findOwned(sku, null) != null) {
            if (listener != null) {
                listener.onIabPurchaseFinished(new BillingResult(7, "Item already owned"), null);
            }
            return;
        }

        // A second launch before its result arrives simply replaces the waiting purchase, whereas
        // the IAB helper refuses to start one while another async operation is in progress.
        pending = true;
        pendingRequestCode = requestCode;
        pendingSku = sku;
        pendingPayload = developerPayload;
        pendingListener = listener;

        Activity target = act != null ? act : activity;
        target.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    /**
     * The data intent is never read: the outcome comes only from resultCode and the paid flag,
     * whereas the IAB helper takes the purchase JSON and its signature from the intent's extras.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (!pending || requestCode != pendingRequestCode) {
            return false;
        }
        String sku = pendingSku;
        String payload = pendingPayload;
        PurchaseListener listener = pendingListener;
        clearPending();

        BillingResult result;
        Entry purchase = null;
        if (paidForTest && resultCode == Activity.RESULT_OK) {
            try {
                purchase = newPurchase(sku, payload);
                synchronized (owned) {
                    owned.add(purchase);
                }
                result = new BillingResult(0, "Success");
            } catch (Exception e) {
                purchase = null;
                result = new BillingResult(6, "Error: " + e.getMessage());
            }
        } else {
            // Every unpaid or non-OK result is response 1 here, while the IAB helper reports a
            // cancelled activity with its own negative user-cancelled code.
            result = new BillingResult(1, "User canceled");
        }

        if (listener != null) {
            listener.onIabPurchaseFinished(result, purchase);
        }
        return true;
    }

    public void consumeAsync(Entry purchase, ConsumeListener listener) throws BillingException {
        checkReady("consume");
        Entry found = null;
        if (purchase != null) {
            synchronized (owned) {
                // When the entry's JSON has no purchaseToken, findOwned matches by sku alone, so
                // any owned entry of that sku is consumed; the IAB helper fails a purchase without
                // a token.
                found = findOwned(purchase.getSku(), tokenOf(purchase));
                if (found != null) {
                    owned.remove(found);
                }
            }
        }

        BillingResult result;
        if (found != null) {
            result = new BillingResult(0, "Successful consume of sku " + purchase.getSku());
        } else {
            result = new BillingResult(8, "Item not owned");
        }
        if (listener != null) {
            listener.onConsumeFinished(purchase, result);
        }
    }

    public void dispose() throws BillingException {
        clearPending();
        setupDone = false;
        disposed = true;
    }

    private void checkReady(String operation) throws BillingException {
        if (disposed) {
            throw new BillingException("Billing helper was disposed of, cannot " + operation);
        }
        if (!setupDone) {
            throw new BillingException("Billing helper is not set up, cannot " + operation);
        }
    }

    private void clearPending() {
        pending = false;
        pendingRequestCode = 0;
        pendingSku = null;
        pendingPayload = null;
        pendingListener = null;
    }

    // An owned entry by purchase token, or by sku when no token is given.
    private static Entry findOwned(String sku, String token) {
        synchronized (owned) {
            for (Entry entry : owned) {
                if (token != null && token.length() > 0) {
                    if (token.equals(tokenOf(entry))) {
                        return entry;
                    }
                } else if (entry.getSku() != null && entry.getSku().equals(sku)) {
                    return entry;
                }
            }
        }
        return null;
    }

    private static String tokenOf(Entry entry) {
        try {
            return new JSONObject(entry.getOriginalJson()).optString("purchaseToken", null);
        } catch (Exception e) {
            return null;
        }
    }

    private Entry newPurchase(String sku, String payload) throws Exception {
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA.LOCAL-" + now);
        json.put("packageName", activity != null ? activity.getPackageName() : "");
        json.put("productId", sku);
        json.put("purchaseTime", now);
        json.put("purchaseState", 0);
        json.put("developerPayload", payload == null ? "" : payload);
        json.put("purchaseToken", UUID.randomUUID().toString());
        String originalJson = json.toString();
        return new Entry(ITEM_TYPE_INAPP, originalJson, sign(originalJson));
    }

    // Not an RSA signature: SHA-256 hex of the purchase JSON and the key.
    private String sign(String json) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest((json + base64PublicKey).getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
