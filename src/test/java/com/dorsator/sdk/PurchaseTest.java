/*
 * Runs the SDK's purchase flow under Robolectric against the platform server that SdkTestBase
 * starts. A guest login plus a server id lets buy open a pay WebView whose URL carries the order.
 * The tests then act as the page would, calling GBCharge's static bridge methods on that WebView.
 * They check what reaches the shared listener, whose purchase callbacks are collected as "success
 * message" strings. Google wallet tests feed a result back on request code 18 and read the
 * receipts the server recorded. BluePay tests read the library's log tag and the javascript
 * answers loaded into the page.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.dorsator.sdk.iap.cache.BillingHelper;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.ui.webview.jsjava.GBCharge;
import com.dorsator.sdk.ui.webview.jsjava.JsCallback;
import com.dorsator.sdk.ui.webview.jsjava.JsPromptHandler;
import com.bluepay.pay.BluePay;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseTest extends SdkTestBase {
    /**
     * Product id given to every buy; it is also checked against the started billing intent's sku
     * extra and the productId inside each receipt's purchaseData.
     */
    private static final String SKU = "com.dorsator.demo.gem60";
    // the config's google key (platform-data.json)
    private static final String GOOGLE_KEY = "U3RhbmQtaW4gR29vZ2xlIFBsYXkgcHVibGljIGtleSBmb3IgdGhlIHN0dWIgc2VydmVy";
    /**
     * Path under which the server records receipts posted for wallet verification; tests compare
     * the list's size before and after a step, because the server lives for the whole JVM.
     */
    private static final String RECEIPT = "/pay/receipt-googleWalletApi.api";
    /**
     * Both permissions must be held before callBluePay pays; when they are missing they are
     * requested under code 102.
     */
    private static final String[] BLUEPAY_PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE};
    /**
     * guestButton checks these ids in this order and takes the first one that is shown and tagged
     * Guest.
     */
    private static final int[] LOGIN_BUTTONS = {R.id.gb_login_id1_btn, R.id.gb_login_id2_btn, R.id.gb_login_id3_btn,
            R.id.gb_login_id4_btn, R.id.gb_login_id5_btn, R.id.gb_login_id6_btn, R.id.gb_login_id7_btn};

    /**
     * Each purchase callback in arrival order, such as "true purchase success" or "false User
     * Cancel"; JUnit builds a new instance per test, so the list starts empty.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * The one listener passed to each buy here, so results shows whether a result was reported
     * once, twice or not at all.
     */
    private final GBSDKListener listener = new GBSDKListener() {
        @Override
        public void purchase(boolean success, String message) {
            results.add(success + " " + message);
        }
    };

    @Test
    public void buyOpensTheSignedPayPageWhoseSuccessReachesTheListener() throws Exception {
        // Needs a logged-in user and server id s1; without either, buy reports a failure instead
        // of opening the page.
        loginGuest(true);
        GBSDK.getInstance().buy(activity, SKU, "extra-1", listener);
        WebView page = payPage();
        Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
        // Compares scheme, authority and path only, leaving the query string to the checks below.
        assertEquals(server.baseUrl() + "/sdk/pay.html", url.getScheme() + "://" + url.getAuthority() + url.getPath());
        assertEquals(SdkConfig.getInstance().user.uid, url.getQueryParameter("uid"));
        assertEquals("s1", url.getQueryParameter("serverId"));
        assertEquals(SKU, url.getQueryParameter("productId"));
        assertEquals("1", url.getQueryParameter("quantity"));
        // The game's extra string travels as the callback parameter.
        assertEquals("extra-1", url.getQueryParameter("callback"));
        // the server accepts the signature only when it matches
        assertTrue(get(url.toString()).contains("Product: " + SKU));
        assertTracked("gb_Android_purchase_click", SKU);

        // Progress 50 makes the chrome client inject the bridge script, which becomes the last
        // loaded URL and must expose onChargeSuccess under window["GBSDK"].
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
        String bridge = shadowOf(page).getLastLoadedUrl();
        assertTrue(bridge, bridge.contains("window[\"GBSDK\"]=b") && bridge.contains("\"onChargeSuccess\""));

        // A charge request is only tracked; it is not a result, so the listener stays silent until
        // success.
        GBCharge.onChargeRequest(page, "u1", "Guest", "0.99", "T1", "payload", "google");
        assertTracked("gb_Android_purchase_request", null);
        assertTrue(results.isEmpty());
        // The order id T1 does not appear in the message; only the fixed text "purchase success"
        // does.
        GBCharge.onChargeSuccess(page, "T1");
        assertEquals(Arrays.asList("true purchase success"), results);
    }

    @Test
    public void aFailureFromThePageReachesTheListenerOfTheBuyWithoutActivity() {
        loginGuest(true);
        // The overload without an activity still places the pay page in the test activity, since
        // payPage looks there.
        GBSDK.getInstance().buy(SKU, "extra-2", listener);
        // The code E7 is dropped; only the text reaches the listener, with false.
        GBCharge.onChargeFailed(payPage(), "E7", "card declined");
        assertEquals(Arrays.asList("false card declined"), results);
    }

    @Test
    public void closingThePageBeforeAResultCancelsByEachWayOut() {
        loginGuest(true);
        // Three ways out: the close button, the page's closeWindow and the game's back-press
        // forwarding; each round opens a new page first.
        for (int way = 0; way < 3; way++) {
            GBSDK.getInstance().buy(activity, SKU, "x", listener);
            WebView page = payPage();
            if (way == 0) {
                click(R.id.btn_webview_close);
            } else if (way == 1) {
                GBCharge.closeWindow(page);
            } else {
                // backPressed takes its own empty listener; the cancel goes to the buy's listener.
                GBSDK.getInstance().backPressed(new GBSDKListener() {
                });
            }
            // Each way must remove the WebView and add exactly one "false User Cancel", so results
            // grows by one per round.
            assertNull("way " + way, activity.findViewById(R.id.gb_webview));
            assertEquals("way " + way, way + 1, results.size());
            assertEquals("false User Cancel", results.get(way));
        }
    }

    @Test
    public void googleWalletUnpaidRunsThePageCallbackAndVerifiesNothing() throws Exception {
        WebView page = openPayPage();
        int before = receipts().size();
        // The last argument is javascript that the SDK loads into the page once the billing flow
        // returns.
        GBCharge.GoogleWallet(page, SKU, "order-1", "paid()");
        handBackPurchase();
        assertEquals("javascript:paid()", shadowOf(page).getLastLoadedUrl());
        // Gives worker threads time to post a receipt, so the unchanged count shows that none was
        // sent.
        Thread.sleep(300);
        idle();
        assertEquals(before, receipts().size());
    }

    @Test
    public void googleWalletPaidIsVerifiedConsumedAndVerifiedAgain() throws Exception {
        WebView page = openPayPage();
        int before = receipts().size();
        // Makes the billing helper report the next flow as paid; SdkTestBase resets this before
        // each test.
        BillingHelper.setPaidForTest(true);
        GBCharge.GoogleWallet(page, SKU, "order-2", "paid()");
        handBackPurchase();
        // Verification runs off the main thread, so the test waits until the page callback has
        // been loaded.
        waitFor(() -> "javascript:paid()".equals(shadowOf(page).getLastLoadedUrl()));

        // Exactly two receipts for this purchase: status -2 first, then 1.
        List<Map<String, String>> sent = receipts().subList(before, receipts().size());
        assertEquals(2, sent.size());
        assertEquals("-2", sent.get(0).get("status"));
        assertEquals("1", sent.get(1).get("status"));
        for (Map<String, String> receipt : sent) {
            JSONObject purchase = new JSONObject(receipt.get("purchaseData"));
            assertEquals(SKU, purchase.getString("productId"));
            // The game's order id comes back as the purchase's developerPayload.
            assertEquals("order-2", purchase.getString("developerPayload"));
            // purchaseSign must be the lowercase hex SHA-256 of purchaseData followed directly by
            // GOOGLE_KEY.
            assertEquals(sha256(receipt.get("purchaseData") + GOOGLE_KEY), receipt.get("purchaseSign"));
        }
        // A fresh helper no longer finds the SKU in its inventory, so the purchase was consumed.
        assertFalse(owns(SKU));
    }

    @Test
    public void aPurchaseOwnedAtSetupIsVerifiedAndConsumed() throws Exception {
        BillingHelper.setPaidForTest(true);
        // A separate helper makes a paid purchase before the SDK starts, leaving the item owned.
        BillingHelper earlier = new BillingHelper(activity, "key");
        earlier.startSetup(null);
        earlier.launchPurchaseFlow(activity, SKU, 18, null, "order-3");
        earlier.handleActivityResult(18, Activity.RESULT_OK, null);
        // Paid mode is switched off again, so the owned purchase can only be the earlier one.
        BillingHelper.setPaidForTest(false);
        int before = receipts().size();

        // Init alone, with no buy, must find the owned purchase and send its receipts.
        initSdk();
        // Waits for at least two new receipts; only the first two are checked.
        waitFor(() -> receipts().size() >= before + 2);
        List<Map<String, String>> sent = receipts().subList(before, receipts().size());
        assertEquals("-2", sent.get(0).get("status"));
        assertEquals("order-3", new JSONObject(sent.get(0).get("purchaseData")).getString("developerPayload"));
        assertEquals("1", sent.get(1).get("status"));
        assertFalse(owns(SKU));
    }

    @Test
    public void callBluePayAsksForSmsAndPhoneStateAndPaysWhenGranted() {
        WebView page = openPayPage();
        // The prompt JSON the page sends: the order as a string argument and callback index 3 as
        // the function argument.
        String call = "{\"method\":\"callBluePay\",\"types\":[\"string\",\"function\"],\"args\":["
                + JSONObject.quote(order("payByWallet", "10", "")) + ",3]}";
        // The prompt is answered at once with code 200, while the payment waits for the
        // permissions.
        assertTrue(new JsPromptHandler("GBSDK", GBCharge.class).handlePrompt(page, call).contains("\"code\":200"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(Arrays.asList(BLUEPAY_PERMISSIONS), Arrays.asList(request.requestedPermissions));
        // Even after 200 ms no BluePay call is logged while the permissions are missing.
        advance(200);
        assertTrue(ShadowLog.getLogsForTag(BluePay.TAG).isEmpty());

        shadowOf(activity.getApplication()).grantPermissions(BLUEPAY_PERMISSIONS);
        // Feeding back the granted result for code 102 lets the pending payment run.
        GBSDK.getInstance().onRequestPermissionsResult(activity, 102, request.requestedPermissions, new int[]{0, 0});
        advance(500);
        // Exactly one payByWallet call, so the payment does not start twice.
        assertEquals(1, ShadowLog.getLogsForTag(BluePay.TAG).stream().filter(l -> l.msg.startsWith("payByWallet ")).count());
        // Not set paid, so callback index 3 gets 603 User cancel.
        assertEquals(answer(3, 603, "User cancel"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void missingUserOrServerIdOpensNoPayPageAndReportsAFailure() {
        initSdk();
        // With loading shown, the test can check that no loading dialog stays open after a
        // rejected buy.
        SdkConfig.getInstance().gameConfig.showLoading = true;
        // Initialized but not logged in: the buy reports "user is null".
        GBSDK.getInstance().buy(activity, SKU, "x", listener);
        idle();
        assertNull(activity.findViewById(R.id.gb_webview));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Logged in but without serverInfo: the buy reports "serverId is null".
        loginGuest(false);
        GBSDK.getInstance().buy(activity, SKU, "x", listener);
        idle();
        assertNull(activity.findViewById(R.id.gb_webview));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("false user is null", "false serverId is null"), results);
        // A rejected buy must not track the purchase click.
        assertTrue(ShadowLog.getLogsForTag("FacebookStub").stream().noneMatch(l -> l.msg.contains("purchase_click")));
    }

    @Test
    public void closingAfterAResultDoesNotReportAgain() {
        loginGuest(true);
        GBSDK.getInstance().buy(activity, SKU, "x", listener);
        GBCharge.onChargeSuccess(payPage(), "T2");
        // After a success, closing the page adds no User Cancel; closeWindow after a failure
        // behaves the same way.
        click(R.id.btn_webview_close);
        GBSDK.getInstance().buy(activity, SKU, "x", listener);
        GBCharge.onChargeFailed(payPage(), "E1", "declined");
        GBCharge.closeWindow(payPage());
        assertEquals(Arrays.asList("true purchase success", "false declined"), results);
    }

    @Test
    public void eachBluePayMethodAnswersItsCodeWithItsText() {
        initSdk();
        // The permissions are granted up front, so no request is made, as the last assertion
        // checks.
        shadowOf(activity.getApplication()).grantPermissions(BLUEPAY_PERMISSIONS);
        List<String> answers = new ArrayList<>();
        // Records every loaded URL instead of loading it, so each javascript answer can be read in
        // order.
        WebView page = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                answers.add(url);
            }
        };
        // Each row holds method, price, card number, whether BluePay pays, the expected code and
        // the expected text. For example, payByBank at price 0 gets 400 Fail, while unpaid
        // payBySMSV2 gets 603 User cancel.
        String[][] cases = {
                {"payBySMSV2", "10", "", "false", "603", "User cancel"},
                {"payByWallet", "10", "", "true", "200", "Success"},
                {"payByCashcard", "", "", "true", "400", "Fail"},
                {"payByBank", "0", "", "false", "400", "Fail"},
                {"payBySMS", "10", "", "true", "200", "Success"},
                {"payByCashcard", "", "card-9", "false", "603", "User cancel"},
        };
        for (int i = 0; i < cases.length; i++) {
            String[] c = cases[i];
            answers.clear();
            // Sets the paid state for this row alone.
            BluePay.setPaidForTest(Boolean.parseBoolean(c[3]));
            // The row index is also the callback index, so each answer names its row.
            GBCharge.callBluePay(page, order(c[0], c[1], c[2]), new JsCallback(page, "GBSDK", i));
            advance(500);
            // Each call answers twice: first 200 init success, then the row's code and text.
            assertEquals(c[0], Arrays.asList(answer(i, 200, "init success"), answer(i, Integer.parseInt(c[4]), c[5])), answers);
            // The last BluePay log line starts with the method the order named.
            assertTrue(c[0], lastBluePayLog().startsWith(c[0] + " "));
        }
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Inits the SDK if needed and logs in with the guest button. It can also send serverInfo with
     * server id s1 and role r1, which later pay URLs carry.
     */
    private void loginGuest(boolean withServerId) {
        if (!SdkConfig.getInstance().initialized) {
            initSdk();
        }
        GBSDK.getInstance().login(activity, new GBSDKListener() {
        });
        // The login screen may not be built at once, so the test runs the looper until a guest
        // button shows.
        waitFor(() -> guestButton() != null);
        guestButton().performClick();
        waitFor(() -> GBSDK.getInstance().isLogined());
        if (withServerId) {
            HashMap<String, String> info = new HashMap<>();
            info.put("serverId", "s1");
            info.put("roleId", "r1");
            GBSDK.getInstance().serverInfo(info);
        }
    }

    /**
     * Returns the first shown login button tagged Guest, or null while none is.
     */
    private View guestButton() {
        for (int id : LOGIN_BUTTONS) {
            View button = activity.findViewById(id);
            if (button != null && button.isShown() && "Guest".equals(button.getTag())) {
                return button;
            }
        }
        return null;
    }

    private WebView openPayPage() {
        loginGuest(true);
        GBSDK.getInstance().buy(activity, SKU, "x", listener);
        return payPage();
    }

    private WebView payPage() {
        WebView page = activity.findViewById(R.id.gb_webview);
        assertNotNull("no pay page", page);
        return page;
    }

    /**
     * Checks that the billing flow started with code 18 and the SKU extra, then returns RESULT_OK
     * through the SDK the way a game's onActivityResult would.
     */
    private void handBackPurchase() {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(18, started.requestCode);
        assertEquals(SKU, started.intent.getStringExtra("sku"));
        GBSDK.getInstance().onActivityResult(18, Activity.RESULT_OK, new Intent());
    }

    private static List<Map<String, String>> receipts() {
        return server.received(RECEIPT);
    }

    /**
     * Sets up a new helper and reads its inventory; owned[0] is read right after the query, so the
     * callback must have run by then.
     */
    private boolean owns(String sku) throws Exception {
        BillingHelper helper = new BillingHelper(activity, "key");
        helper.startSetup(null);
        boolean[] owned = new boolean[1];
        helper.queryInventoryAsync((result, inventory) -> owned[0] = inventory.getEntry(sku) != null);
        return owned[0];
    }

    /**
     * The event must appear in both tracker log tags. With a value, the line goes on as "
     * {event=value}", for example "logEvent gb_Android_purchase_click
     * {gb_Android_purchase_click=com.dorsator.demo.gem60}".
     */
    private static void assertTracked(String event, String value) {
        String suffix = value == null ? "" : " {" + event + "=" + value + "}";
        assertTrue(event, ShadowLog.getLogsForTag("FacebookStub").stream().anyMatch(l -> l.msg.startsWith("logEvent " + event + suffix)));
        assertTrue(event, ShadowLog.getLogsForTag("AppsFlyerStub").stream().anyMatch(l -> l.msg.startsWith("trackEvent " + event + suffix)));
    }

    /**
     * Order JSON as the page sends it to callBluePay; only method, price and card number change
     * between cases.
     */
    private static String order(String method, String price, String cardNo) {
        return "{\"method\":\"" + method + "\",\"transactionId\":\"t1\",\"currency\":\"THB\",\"price\":\"" + price
                + "\",\"customId\":\"c1\",\"propsName\":\"gems\",\"publisher\":\"pub\",\"cardNo\":\"" + cardNo + "\"}";
    }

    /**
     * The URL the SDK loads to answer a bridge call; answer(3, 603, "User cancel") gives
     * javascript:window["GBSDK"].callback(3, 603, "User cancel").
     */
    private static String answer(int index, int code, String text) {
        return "javascript:window[\"GBSDK\"].callback(" + index + ", " + code + ", \"" + text + "\")";
    }

    /**
     * Needs at least one line under the BluePay tag.
     */
    private static String lastBluePayLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(BluePay.TAG);
        return logs.get(logs.size() - 1).msg;
    }

    /**
     * Plain GET against the server, used to show it accepts the signed pay URL.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Masks each byte to 0..255 so it prints as exactly two lowercase hex digits.
     */
    private static String sha256(String text) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
