/*
 * These Robolectric tests drive the SDK's web pages: menu pages opened through GBSDK, the notice
 * shown after login, the user panel dialog and the JavaScript-to-Java prompt bridge. Most tests
 * start with loginAsGuest, which clicks the login button tagged "Guest" and waits until the SDK
 * has a user, a menu of at least two items and exactly one successful login callback. The shared
 * listener counts successful logins and keeps the last message and logout flags in heard, which
 * tests poll with waitFor. A bridge call is simulated by handing onJsPrompt a JSON message with
 * method, types and args, then reading the code and result of the JSON answer.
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
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.ui.webview.WebViewManager;
import com.dorsator.sdk.ui.webview.jsjava.JsCallback;
import com.dorsator.sdk.ui.webview.jsjava.JsWebChromeClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WebPagesTest extends SdkTestBase {
    /**
     * Searched in order for the button whose tag is "Guest", so the test does not depend on which
     * slot guest login occupies.
     */
    private static final int[] LOGIN_BUTTONS = {R.id.gb_login_id1_btn, R.id.gb_login_id2_btn, R.id.gb_login_id3_btn,
            R.id.gb_login_id4_btn, R.id.gb_login_id5_btn, R.id.gb_login_id6_btn, R.id.gb_login_id7_btn};

    /**
     * Raised on each successful login callback; loginAsGuest waits for 1 and the second guest
     * login waits for 2.
     */
    private int logins;
    /**
     * heard[0] keeps the last closed flag from message and heard[1] the last success flag from
     * logout; both start false, so assertions and waitFor only pass once a callback sets them.
     */
    private final boolean[] heard = new boolean[2];
    private final GBSDKListener listener = new GBSDKListener() {
        @Override
        public void login(boolean success, String message, GBSDKUserModel user) {
            if (success) logins++;
        }

        @Override
        public void message(boolean closed) {
            heard[0] = closed;
        }

        @Override
        public void logout(boolean success) {
            heard[1] = success;
        }
    };

    /**
     * Passed as Probe.class to JsWebChromeClient; its static fields keep what the last call
     * received so the test can check the conversion.
     */
    public static class Probe {
        static String received;
        static JsCallback callback;

        public static String take(WebView view, String s, int i, double d, boolean b, JsCallback cb) {
            // For args "hi",7,2.5,true this gives "hi|7|2.5|true", so the number 7 arrives as int
            // 7 and 2.5 as a double.
            received = s + "|" + i + "|" + d + "|" + b;
            // Kept so the test can answer the page later, more than once, through the same
            // callback.
            callback = cb;
            return "took";
        }

        public static void fail(WebView view) {
            // The exception message "probe failed" comes back as the result of a code 500 answer.
            throw new IllegalStateException("probe failed");
        }
    }

    @Test
    public void personalAndFeedbackOpenTheMenuPagesWithTheSessionCookie() {
        loginAsGuest();
        GBSDK.getInstance().personal(activity);
        String userUrl = server.baseUrl() + "/sdk/user.html";
        assertEquals(userUrl, shadowOf(webView()).getLastLoadedUrl());
        // The session cookie must be gbsid followed by 32 lowercase hex characters for the page's
        // own URL.
        assertTrue(CookieManager.getInstance().getCookie(userUrl).matches("gbsid=[0-9a-f]{32}"));
        // Back and forward must simply not throw; refresh has to reload exactly once.
        click(R.id.btn_webview_back);
        click(R.id.btn_webview_forward);
        click(R.id.btn_webview_refresh);
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        click(R.id.btn_webview_close);
        // Closing removes the page view and clears the manager's visible flag.
        assertNull(activity.findViewById(R.id.gb_webview));
        assertFalse(WebViewManager.getInstance().visible);

        GBSDK.getInstance().feedback(activity);
        String feedbackUrl = server.baseUrl() + "/sdk/feedback.html";
        assertEquals(feedbackUrl, shadowOf(webView()).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(feedbackUrl).matches("gbsid=[0-9a-f]{32}"));
        click(R.id.btn_webview_close);

        // An arbitrary URL is loaded exactly as given.
        GBSDK.getInstance().showWebView(activity, "https://example.org/any");
        assertEquals("https://example.org/any", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void bulletinOpensTheNoticeWhoseCloseButtonClosesIt() {
        initSdk();
        GBSDK.getInstance().bulletin(activity);
        WebView tips = activity.findViewById(R.id.gb_tips_webview);
        assertEquals(server.baseUrl() + "/sdk/bulletin.html", shadowOf(tips).getLastLoadedUrl());
        click(R.id.btn_tips_webview_close);
        assertNull(activity.findViewById(R.id.gb_tips_webview));
    }

    @Test
    public void theNoticeOpensASecondAfterLoginAndOnlyOncePerUrl() {
        loginAsGuest();
        assertNull(activity.findViewById(R.id.gb_tips_webview));
        // The notice is not shown at login itself but after one second of simulated time.
        advance(1000);
        WebView tips = activity.findViewById(R.id.gb_tips_webview);
        assertEquals(server.baseUrl() + "/sdk/bulletin.html", shadowOf(tips).getLastLoadedUrl());
        click(R.id.btn_tips_webview_close);

        // the stored guest logs in again with its token
        GBSDK.getInstance().login(activity, listener);
        waitFor(() -> logins == 2);
        // The bulletin URL was already shown once, so a second login opens no notice.
        advance(1000);
        assertNull(activity.findViewById(R.id.gb_tips_webview));
    }

    @Test
    public void userInfoListsTheMenuAndOpensAnEntryWithTheGBFloatBridge() {
        loginAsGuest();
        GBSDK.getInstance().userInfo(activity, listener);
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(panel.isShowing());
        ShadowAlertDialog shadowPanel = shadowOf(panel);
        // The panel lists the menu entries in server order; item 1 is Feedback.
        assertEquals(Arrays.asList("User Center", "Feedback"), Arrays.asList(shadowPanel.getItems()).stream().map(String::valueOf).toList());
        shadowPanel.clickOnItem(1);

        WebView page = webView();
        assertEquals(server.baseUrl() + "/sdk/feedback.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getWebChromeClient() instanceof JsWebChromeClient);
        // Reaching 50% progress makes the client load a javascript: URL that defines
        // window["GBSDK"] with uploadImage and afterLogout among its entries.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 50);
        String script = shadowOf(page).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:") && script.contains("window[\"GBSDK\"]=")
                && script.contains("\"uploadImage\"") && script.contains("\"afterLogout\""));

        click(R.id.btn_webview_close);
        assertNull(activity.findViewById(R.id.gb_webview));
        // Closing the page reports message(true) to the listener passed to userInfo.
        assertTrue(heard[0]);
    }

    @Test
    public void theBridgeConvertsArgumentsAnswersAndCallsBackAsOftenAsJavaResponds() throws Exception {
        WebView view = new WebView(activity);
        JsWebChromeClient bridge = new JsWebChromeClient("GBSDK", Probe.class);

        // Each entry in types names the JavaScript type of the matching arg; the "function" arg 3
        // is the callback id that reaches Java as a JsCallback.
        JSONObject answer = prompt(bridge, view, "{\"method\":\"take\",\"types\":[\"string\",\"number\",\"number\",\"boolean\",\"function\"],"
                + "\"args\":[\"hi\",7,2.5,true,3]}");
        assertEquals(200, answer.getInt("code"));
        assertEquals("took", answer.getString("result"));
        assertEquals("hi|7|2.5|true", Probe.received);

        Probe.callback.respond("200", "first");
        // respond calls window["GBSDK"].callback with id 3 first, quoting strings and leaving
        // numbers and booleans bare; the second respond shows a callback can be answered again.
        assertEquals("javascript:window[\"GBSDK\"].callback(3, \"200\", \"first\")", shadowOf(view).getLastLoadedUrl());
        Probe.callback.respond(1, false);
        assertEquals("javascript:window[\"GBSDK\"].callback(3, 1, false)", shadowOf(view).getLastLoadedUrl());

        // A method Probe does not declare answers code 500.
        assertEquals(500, prompt(bridge, view, "{\"method\":\"nothing\",\"types\":[],\"args\":[]}").getInt("code"));
        JSONObject failed = prompt(bridge, view, "{\"method\":\"fail\",\"types\":[],\"args\":[]}");
        assertEquals(500, failed.getInt("code"));
        assertEquals("probe failed", failed.getString("result"));

        // a page without a bridge keeps the default prompt
        assertFalse(new JsWebChromeClient(null, null).onJsPrompt(view, view.getUrl(), "{}", "", new JsPromptResult(r -> { })));
    }

    @Test
    public void aPageShownOverAHiddenOneLoadsAndClosesItselfAndASecondCloseDoesNothing() {
        // The first page is hidden, not closed, so the second show adds a new layout as the last
        // child of the content view.
        GBSDK.getInstance().showWebView(activity, "https://example.org/first");
        WebViewManager.getInstance().hide();
        GBSDK.getInstance().showWebView(activity, "https://example.org/second");
        ViewGroup content = activity.findViewById(android.R.id.content);
        View second = content.getChildAt(content.getChildCount() - 1);
        assertEquals("https://example.org/second", shadowOf((WebView) second.findViewById(R.id.gb_webview)).getLastLoadedUrl());
        second.findViewById(R.id.btn_webview_close).performClick();
        // Its close button detaches only the second layout.
        assertNull(second.getParent());
        // A further close must not throw and leaves the manager not visible.
        WebViewManager.getInstance().close();
        assertFalse(WebViewManager.getInstance().visible);
    }

    @Test
    public void afterLogoutClosesThePageAndPanelAndLogsOut() throws Exception {
        loginAsGuest();
        // Read before logging out so the sign-out request can be matched against it.
        String uid = SdkConfig.getInstance().user.uid;
        GBSDK.getInstance().setLogoutLister(listener);
        GBSDK.getInstance().userInfo(activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        WebView page = webView();
        // choosing an entry closed the panel; open it again over the page
        GBSDK.getInstance().userInfo(activity);
        AlertDialog panel = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(panel.isShowing());

        // One afterLogout bridge call closes the page, dismisses the reopened panel and logs out,
        // which the logout listener then reports.
        assertEquals(200, prompt(page, "{\"method\":\"afterLogout\",\"types\":[],\"args\":[]}").getInt("code"));
        assertNull(activity.findViewById(R.id.gb_webview));
        assertFalse(WebViewManager.getInstance().visible);
        assertFalse(panel.isShowing());
        waitFor(() -> heard[1]);
        assertFalse(GBSDK.getInstance().isLogined());
        List<Map<String, String>> signOuts = server.received("/sdk/sign-out.api");
        // The latest sign-out request must carry the uid of the user who was logged in.
        assertEquals(uid, signOuts.get(signOuts.size() - 1).get("uid"));
    }

    @Test
    public void uploadImagePicksAnImageUploadsItSignedAndAnswersThePage() throws Exception {
        loginAsGuest();
        // With storage permission granted, uploadImage opens the image picker directly with
        // request code 151.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WebView page = openMenuPage();

        prompt(page, "{\"method\":\"uploadImage\",\"types\":[\"string\",\"function\"],\"args\":[\"avatar\",0]}");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(151, picker.requestCode);
        // a cancelled picker uploads nothing
        GBSDK.getInstance().onActivityResult(151, Activity.RESULT_CANCELED, null);

        File image = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A few bytes starting with the PNG signature are enough for an image file to upload.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        GBSDK.getInstance().onActivityResult(151, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(() -> {
            // Each poll advances 60 ms of simulated time so the upload's posted work runs, until
            // the page receives an answer containing "upload ok".
            advance(60);
            return shadowOf(page).getLastLoadedUrl().contains("upload ok");
        });
        // The answer goes to callback id 0, taken from args, with the string code "200".
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:window[\"GBSDK\"].callback(0, \"200\", "));
        List<Map<String, String>> uploads = server.received("/sdk/service-upload.api");
        // The first argument, "avatar", is sent as the upload's info field.
        assertEquals("avatar", uploads.get(uploads.size() - 1).get("info"));
    }

    @Test
    public void uploadImageWithoutStoragePermissionAsksForItWithCode2() throws Exception {
        loginAsGuest();
        WebView page = openMenuPage();
        prompt(page, "{\"method\":\"uploadImage\",\"types\":[\"string\",\"function\"],\"args\":[\"avatar\",0]}");
        // Without storage permission the SDK requests it with request code 2.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Drains every activity started for a result and checks that none of them is the picker.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            assertFalse(started.requestCode == 151);
        }
    }

    /**
     * Logs in through the guest button and leaves no dialog behind, so later calls to
     * getLatestAlertDialog find only the dialogs a test opens.
     */
    private void loginAsGuest() {
        initSdk();
        GBSDK.getInstance().login(activity, listener);
        for (int id : LOGIN_BUTTONS) {
            if ("Guest".equals(activity.findViewById(id).getTag())) {
                click(id);
                break;
            }
        }
        // The menu must have at least two items before the panel tests run, and logins must be
        // exactly 1 from this login.
        waitFor(() -> GBSDK.getInstance().isLogined() && SdkConfig.getInstance().uiConfig.items.size() >= 2 && logins == 1);
        idle();
        // A guest login is followed by an alert; it is dismissed and the shadow reset so it cannot
        // be mistaken for the user panel.
        AlertDialog bindAlert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(bindAlert);
        bindAlert.dismiss();
        ShadowAlertDialog.reset();
    }

    private WebView openMenuPage() {
        GBSDK.getInstance().userInfo(activity, listener);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        return webView();
    }

    private WebView webView() {
        WebView view = activity.findViewById(R.id.gb_webview);
        assertNotNull(view);
        return view;
    }

    private static JSONObject prompt(WebView page, String message) throws Exception {
        // Uses the chrome client installed on the page, which must be a JsWebChromeClient or the
        // cast fails.
        return prompt((JsWebChromeClient) shadowOf(page).getWebChromeClient(), page, message);
    }

    private static JSONObject prompt(JsWebChromeClient bridge, WebView view, String message) throws Exception {
        // The no-op receiver only lets a result object exist; the bridge's answer is read back
        // from it.
        JsPromptResult result = new JsPromptResult(r -> { });
        // A bridge message must be handled, shown by onJsPrompt returning true, and its answer
        // must parse as a JSON object.
        assertTrue(bridge.onJsPrompt(view, view.getUrl(), message, "", result));
        return new JSONObject(result.getStringResult());
    }
}
