/*
 * Robolectric tests of the SDK login flows against the test server. They cover the panel built
 * from the config's login list, guest login, relogin with a stored user, and account login and
 * registration with their input checks. They also cover the password mail, provider sign-in via
 * onActivityResult, binding a guest to an account or provider, logout and UnknownLogin. Helpers
 * drive the UI as a player would: showPanel initializes if needed and opens the panel, button
 * finds a slot by tag, type and click fill and press views, and signIn feeds back a provider
 * result. Heard records each listener callback as a string that tests wait on.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.config.login.GameBeginRegister;
import com.dorsator.sdk.config.login.UnknownLogin;
import com.dorsator.sdk.model.GBSDKUserModel;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.webview.cookie.CookieHelper;
import com.dorsator.sdk.ui.webview.jsjava.GBCharge;
import com.dorsator.sdk.util.UserStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LoginTest extends SdkTestBase {
    /**
     * The seven button slots of the login panel in display order; a shown slot's tag is the
     * login-list entry it stands for.
     */
    private static final int[] SLOTS = {R.id.gb_login_id1_btn, R.id.gb_login_id2_btn, R.id.gb_login_id3_btn,
            R.id.gb_login_id4_btn, R.id.gb_login_id5_btn, R.id.gb_login_id6_btn, R.id.gb_login_id7_btn};
    /**
     * Only the first four slots have title ids listed here.
     */
    private static final int[] TITLES = {R.id.gb_login_id1_title, R.id.gb_login_id2_title, R.id.gb_login_id3_title,
            R.id.gb_login_id4_title};
    /**
     * Static counter appended to generated names, so two names made within the same nanoTime
     * window still differ.
     */
    private static int accounts;

    /** What the game's listener heard. */
    static class Heard extends GBSDKListener {
        final List<String> calls = new ArrayList<>();
        /**
         * The last user passed to login, which may be null on failure.
         */
        GBSDKUserModel user;

        @Override
        public void login(boolean success, String message, GBSDKUserModel user) {
            // Records strings such as "login(true)", which the tests wait for and check.
            calls.add("login(" + success + ")");
            this.user = user;
        }

        @Override
        public void logout(boolean success) {
            calls.add("logout(" + success + ")");
        }

        @Override
        public void message(boolean success) {
            calls.add("message(" + success + ")");
        }
    }

    private final Heard heard = new Heard();

    private void showPanel() {
        // Skips a second init when the SDK is already up, for example after register has run
        // initSdk.
        if (!SdkConfig.getInstance().initialized) {
            initSdk();
        }
        GBSDK.getInstance().login(activity, heard);
        // The panel is built asynchronously; the first slot existing marks it ready.
        waitFor(() -> activity.findViewById(R.id.gb_login_id1_btn) != null);
    }

    private View button(String tag) {
        // Scans all seven slots; a slot may carry a null tag, which tag.equals handles by
        // returning false.
        for (int id : SLOTS) {
            View button = activity.findViewById(id);
            if (button != null && tag.equals(button.getTag())) {
                return button;
            }
        }
        // null means no slot has that tag, which the tests use to check that Guest is absent.
        return null;
    }

    private void loginAsGuest() {
        showPanel();
        button("Guest").performClick();
        waitFor(() -> heard.calls.contains("login(true)"));
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String uniqueName() {
        // The numbers are concatenated, not added: nanoTime ending in 123456789 with the counter
        // at 4 gives player234567894. That stays well under the 21 characters the account checks
        // below reject.
        return "player" + System.nanoTime() % 100000000 + (accounts++);
    }

    private void register(String name, String password) {
        initSdk();
        HashMap<String, String> params = new HashMap<>();
        params.put("userName", name);
        params.put("password", password);
        Heard registered = new Heard();
        // Creates the account directly, outside the panel, with its own listener so the test's
        // heard stays empty; the wait returns once the server has accepted it.
        new GameBeginRegister().register(activity, params, registered);
        waitFor(() -> registered.calls.contains("login(true)"));
    }

    @Test
    public void thePanelShowsOneButtonPerLoginEntryAndASecondLoginDoesNothing() {
        showPanel();
        List<String> tags = new ArrayList<>();
        for (int id : SLOTS) {
            // Only visible slots count; with the six-entry list the seventh slot stays hidden.
            if (activity.findViewById(id).isShown()) {
                tags.add((String) activity.findViewById(id).getTag());
            }
        }
        assertEquals(Arrays.asList("Guest", "GameBegin", "Facebook", "GooglePlay", "Twitter", "Line"), tags);
        // Guest's title comes from a string resource, while GooglePlay shows the entry name
        // itself.
        assertEquals(activity.getString(R.string.gb_login_guest), ((TextView) activity.findViewById(TITLES[0])).getText().toString());
        assertEquals("GooglePlay", ((TextView) activity.findViewById(TITLES[3])).getText().toString());
        assertTrue(activity.findViewById(R.id.gb_login_seperate_line).isShown());
        // Close is hidden on the panel showPanel opens; the next test shows it visible on another
        // path.
        assertFalse(activity.findViewById(R.id.gb_login_close).isShown());

        Heard second = new Heard();
        // A login while the panel is already open is ignored: the second listener never hears
        // anything, and the guest result goes to the first.
        GBSDK.getInstance().login(activity, true, second);
        button("Guest").performClick();
        waitFor(() -> heard.calls.contains("login(true)"));
        assertTrue(second.calls.isEmpty());
    }

    @Test
    public void slotsAreHiddenAsTheListNeedsAndBindModeDropsGuest() {
        initSdk();
        // Replaces the list with three entries, one of them Wechat, to see how the panel fills and
        // hides slots.
        SdkConfig.getInstance().gameConfig.loginList = new ArrayList<>(Arrays.asList("Guest", "Facebook", "Wechat"));
        // With this call the close button is shown, unlike the panel showPanel opens.
        GBSDK.getInstance().login(activity, true, heard);
        waitFor(() -> activity.findViewById(R.id.gb_login_id1_btn) != null);
        // Wechat gets a title from a string resource but no tag, so button can never find it.
        assertNull(activity.findViewById(SLOTS[2]).getTag());
        assertEquals(activity.getString(R.string.gb_login_wx), ((TextView) activity.findViewById(TITLES[2])).getText().toString());
        // Slot 4 is hidden through its parent row, while slot 7 is hidden itself.
        assertEquals(View.GONE, ((View) activity.findViewById(SLOTS[3]).getParent()).getVisibility());
        assertEquals(View.GONE, activity.findViewById(SLOTS[6]).getVisibility());
        // The separator that showed with six entries is gone with three.
        assertFalse(activity.findViewById(R.id.gb_login_seperate_line).isShown());
        assertTrue(activity.findViewById(R.id.gb_login_close).isShown());
        // Closing removes the whole panel from the layout.
        click(R.id.gb_login_close);
        assertNull(activity.findViewById(R.id.gb_login_id1_btn));

        // showLoginFrom opens the panel without Guest, so Facebook moves to the first slot and the
        // heading shows the bind text.
        LoginManager.getInstance().showLoginFrom(activity, null);
        assertEquals("Facebook", activity.findViewById(SLOTS[0]).getTag());
        assertNull(button("Guest"));
        assertEquals(activity.getString(R.string.gb_gamebegin_bind_type),
                ((TextView) activity.findViewById(R.id.gb_login_with_text)).getText().toString());
        assertTrue(activity.findViewById(R.id.gb_login_close).isShown());
    }

    @Test
    public void guestLoginStoresTheUserShowsTheBannerAndLoadsTheUserPanel() {
        loginAsGuest();
        GBSDKUserModel user = heard.user;
        assertTrue(user.isQLUser());
        assertTrue(GBSDK.getInstance().isLogined());
        // The user is persisted: a fresh load from storage returns the same uid.
        assertEquals(user.uid, UserStorage.loadUser(activity).uid);
        assertNull(activity.findViewById(R.id.gb_login_id1_btn));
        // The success banner and the user panel's items load after the panel closes, so the wait
        // needs both.
        waitFor(() -> activity.findViewById(R.id.gb_login_success_banner_text) != null
                && SdkConfig.getInstance().uiConfig.items.size() == 2);
        assertEquals(user.userName + " " + activity.getString(R.string.gb_login_success),
                ((TextView) activity.findViewById(R.id.gb_login_success_banner_text)).getText().toString());
        // The session cookie is kept first in the list and saved to storage alongside the user.
        assertTrue(CookieHelper.getInstance().cookies.get(0).startsWith("gbsid="));
        assertEquals(CookieHelper.getInstance().cookies, UserStorage.loadCookies(activity));
        // After 3000 ms the banner has removed itself.
        advance(3000);
        assertNull(activity.findViewById(R.id.gb_login_success_banner_text));
    }

    @Test
    public void aStoredUserLogsInAgainAndARejectedTokenBringsThePanelBack() throws Exception {
        loginAsGuest();
        GBSDKUserModel user = heard.user;

        // After restartGame and a new init, login reuses the stored user without showing the panel
        // and sends its token to TOKEN_API.
        restartGame();
        initSdk();
        Heard again = new Heard();
        GBSDK.getInstance().login(activity, again);
        waitFor(() -> again.calls.contains("login(true)"));
        List<java.util.Map<String, String>> tokens = server.received(ServerUrls.TOKEN_API);
        assertEquals(user.token, tokens.get(tokens.size() - 1).get("token"));
        assertEquals(user.uid, again.user.uid);
        assertNull(activity.findViewById(R.id.gb_login_id1_btn));

        // A token the server does not accept brings the panel back, and the listener hears nothing
        // until the player picks an entry.
        user.token = "stale";
        UserStorage.saveUser(activity, user);
        restartGame();
        initSdk();
        Heard rejected = new Heard();
        GBSDK.getInstance().login(activity, rejected);
        waitFor(() -> activity.findViewById(R.id.gb_login_id1_btn) != null);
        assertNotNull(button("Guest"));
        assertTrue(rejected.calls.isEmpty());
    }

    @Test
    public void accountLoginChecksTheInputAndTheServerThenStoresTheCredentials() throws Exception {
        String name = uniqueName();
        register(name, "secret1");
        showPanel();
        button("GameBegin").performClick();

        // Each row is a username, a password and the expected toast. The rows cover an empty name,
        // a name too short (2) or too long (21 characters), an empty password, and a password too
        // short (5) or too long (21 characters).
        String[][] checks = {
                {"", "", activity.getString(R.string.gb_login_name_no_empty)},
                {"ab", "", activity.getString(R.string.gb_login_name_wrong_length)},
                {"abcdefghijklmnopqrstu", "", activity.getString(R.string.gb_login_name_wrong_length)},
                {"abc", "", activity.getString(R.string.gb_login_psd_no_empty)},
                {"abc", "12345", activity.getString(R.string.gb_login_login_wrong_psd)},
                {"abc", "123456789012345678901", activity.getString(R.string.gb_login_login_wrong_psd)},
        };
        int logins = server.received(ServerUrls.LOGIN_API).size();
        for (String[] check : checks) {
            type(R.id.gb_login_username, check[0]);
            type(R.id.gb_login_psd, check[1]);
            click(R.id.gb_gamebegin_login_btn);
            assertEquals(check[2], ShadowToast.getTextOfLatestToast());
        }
        // All of these are refused locally: the login request count must not change.
        assertEquals(logins, server.received(ServerUrls.LOGIN_API).size());

        type(R.id.gb_login_username, name);
        type(R.id.gb_login_psd, "wrong12");
        click(R.id.gb_gamebegin_login_btn);
        // A well-formed but wrong password reaches the server, whose error text shows as the
        // toast.
        waitFor(() -> "wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(GBSDK.getInstance().isLogined());

        type(R.id.gb_login_psd, "secret1");
        click(R.id.gb_gamebegin_login_btn);
        // Success closes both the account screen and the panel.
        waitFor(() -> heard.calls.contains("login(true)") && activity.findViewById(R.id.gb_login_username) == null);
        assertEquals(name, heard.user.userName);
        assertNull(activity.findViewById(R.id.gb_login_id1_btn));

        // A separate listener keeps heard unchanged; after logout and a restart the account screen
        // must come up prefilled with the stored name and password.
        GBSDK.getInstance().logout(activity, new Heard());
        restartGame();
        showPanel();
        button("GameBegin").performClick();
        assertEquals(name, ((EditText) activity.findViewById(R.id.gb_login_username)).getText().toString());
        assertEquals("secret1", ((EditText) activity.findViewById(R.id.gb_login_psd)).getText().toString());
    }

    @Test
    public void registerNeedsThePolicyAndAFreeName() {
        String taken = uniqueName();
        register(taken, "secret1");
        showPanel();
        button("GameBegin").performClick();
        // Opens the register screen from the account screen.
        click(R.id.gb_gamebegin_register_btn);

        // The policy box starts ticked: one click clears it and hides the tick.
        click(R.id.gb_register_check_box);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gb_register_check_box_yes).getVisibility());
        type(R.id.gb_register_username, taken);
        type(R.id.gb_register_psd, "secret1");
        // Without the tick, registration is refused locally with the policy toast.
        click(R.id.gb_register_btn);
        assertEquals(activity.getString(R.string.gb_login_gamebegin_privacy_policy_check_text), ShadowToast.getTextOfLatestToast());

        click(R.id.gb_register_check_box);
        assertTrue(activity.findViewById(R.id.gb_register_check_box_yes).isShown());
        click(R.id.gb_register_btn);
        // A taken name reaches the server and fails there, leaving the player logged out.
        waitFor(() -> "account already exists".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(GBSDK.getInstance().isLogined());

        String name = uniqueName();
        // A fresh name with the already typed password registers and logs in; both the register
        // and account screens are gone afterwards.
        type(R.id.gb_register_username, name);
        click(R.id.gb_register_btn);
        waitFor(() -> heard.calls.contains("login(true)") && activity.findViewById(R.id.gb_register_username) == null);
        assertEquals(name, heard.user.userName);
        assertNull(activity.findViewById(R.id.gb_login_username));
    }

    @Test
    public void passwordMailNeedsAValidAddress() {
        showPanel();
        button("GameBegin").performClick();
        click(R.id.gb_gamebegin_retrieve_psd_btn);
        // Text without an address shape is refused locally.
        type(R.id.gb_login_retrieve_edit, "no-address");
        click(R.id.gb_login_retrieve_next_btn);
        assertEquals(activity.getString(R.string.gb_login_retrieve_input_cerrect_email), ShadowToast.getTextOfLatestToast());

        type(R.id.gb_login_retrieve_edit, "player@example.com");
        click(R.id.gb_login_retrieve_next_btn);
        // The success toast includes the address, and the server got it as the email parameter.
        waitFor(() -> ShadowToast.getTextOfLatestToast().contains("player@example.com"));
        assertEquals("player@example.com",
                server.received(ServerUrls.FORGET_SEND_EMAIL_API).get(server.received(ServerUrls.FORGET_SEND_EMAIL_API).size() - 1).get("email"));
    }

    /** The provider's sign-in screen: the result it hands back to the game, which forwards it. */
    private void signIn(String tag, Intent account) {
        button(tag).performClick();
        // The provider stub starts its sign-in screen for result; that request code is passed back
        // so the SDK can match the answer.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A null intent is sent as RESULT_CANCELED, the player backing out of the provider screen.
        GBSDK.getInstance().onActivityResult(started.requestCode, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, account);
    }

    @Test
    public void providerSignInsLogThePlayerInThroughTheServer() throws Exception {
        // Each row is a login-list tag and the extras a successful sign-in returns for that
        // provider.
        Object[][] providers = {
                {"Facebook", new Intent().putExtra(com.facebook.login.LoginManager.EXTRA_USER_ID, "fb-7").putExtra(com.facebook.login.LoginManager.EXTRA_TOKEN, "t")},
                {"GooglePlay", new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-7").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Gina")},
                {"Line", new Intent().putExtra(LineLoginApi.EXTRA_USER_ID, "l-7").putExtra(LineLoginApi.EXTRA_DISPLAY_NAME, "Lin")},
                {"Twitter", new Intent().putExtra(TwitterAuthClient.EXTRA_TOKEN, "t").putExtra(TwitterAuthClient.EXTRA_SECRET, "s")
                        .putExtra(TwitterAuthClient.EXTRA_USER_ID, 77L).putExtra(TwitterAuthClient.EXTRA_USER_NAME, "tw")},
        };
        for (Object[] provider : providers) {
            // Each provider starts from a restarted game with a cleared call log.
            restartGame();
            heard.calls.clear();
            showPanel();
            signIn((String) provider[0], null);
            Thread.sleep(200);
            idle();
            // Cancelling must report login(false) and leave no session.
            assertFalse(provider[0] + " cancelled", GBSDK.getInstance().isLogined());
            assertTrue(provider[0] + " cancelled", heard.calls.contains("login(false)"));

            signIn((String) provider[0], (Intent) provider[1]);
            waitFor(() -> heard.calls.contains("login(true)"));
            assertEquals(provider[0], heard.user.logintype);
            assertEquals(heard.user.uid, UserStorage.loadUser(activity).uid);
            // Only Twitter keeps an SDK session while logged in; the check after the loop shows
            // that logout ends it.
            assertEquals(provider[0].equals("Twitter"), TwitterCore.getInstance().getSessionManager().getActiveSession() != null);
            // Logging out before the next provider lets that provider start from the panel again.
            GBSDK.getInstance().logout(activity, heard);
            waitFor(() -> heard.calls.contains("logout(true)"));
        }
        assertNull(TwitterCore.getInstance().getSessionManager().getActiveSession());
    }

    @Test
    public void aGuestBindsAnAccountFromTheBindAlertAndAProviderFromThePage() {
        loginAsGuest();
        String guestUid = heard.user.uid;
        // After a guest login a bind prompt shows; its positive button reopens the panel without
        // Guest.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gb_gamebegin_user_bind_alert), shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(button("Guest"));

        button("GameBegin").performClick();
        // In bind mode the register screen's button carries the bind text.
        assertEquals(activity.getString(R.string.gb_gamebegin_user_bind),
                ((TextView) activity.findViewById(R.id.gb_register_btn)).getText().toString());
        String name = uniqueName();
        type(R.id.gb_register_username, name);
        type(R.id.gb_register_psd, "secret1");
        click(R.id.gb_register_btn);
        String bound = activity.getString(R.string.gb_gamebegin_user_bind_success);
        waitFor(() -> bound.equals(ShadowToast.getTextOfLatestToast()));
        // Binding gives the current user the new name while the stored uid stays the guest's.
        assertEquals(name, SdkConfig.getInstance().user.userName);
        assertEquals(guestUid, UserStorage.loadUser(activity).uid);
        assertNull(activity.findViewById(R.id.gb_login_id1_btn));

        // Reset so the wait below sees a new toast, not the earlier bind success.
        ShadowToast.reset();
        // webBinding starts a bind from a web page; the Facebook result then goes to the bind
        // endpoint with the guest's uid.
        GBCharge.webBinding(new WebView(activity));
        signIn("Facebook", new Intent().putExtra(com.facebook.login.LoginManager.EXTRA_USER_ID, "fb-bind-" + name).putExtra(com.facebook.login.LoginManager.EXTRA_TOKEN, "t"));
        waitFor(() -> bound.equals(ShadowToast.getTextOfLatestToast()));
        List<java.util.Map<String, String>> binds = server.received(ServerUrls.FACEBOOK_BIND_API);
        assertEquals(guestUid, binds.get(binds.size() - 1).get("uid"));
        // Bind mode ends once the bind succeeds.
        assertFalse(SdkConfig.getInstance().bindMode);

        // Reopened with heard as listener, a Google bind reports through message(true) rather than
        // login.
        LoginManager.getInstance().showLoginFrom(activity, heard);
        signIn("GooglePlay", new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-bind-" + name));
        waitFor(() -> heard.calls.contains("message(true)"));
    }

    @Test
    public void logoutEndsTheSessionAndTheNextLoginShowsThePanel() {
        loginAsGuest();
        String uid = heard.user.uid;
        Heard logoutListener = new Heard();
        // setLogoutLister gives the one-argument logout a listener to report to.
        GBSDK.getInstance().setLogoutLister(logoutListener);
        GBSDK.getInstance().logout(activity);
        waitFor(() -> logoutListener.calls.contains("logout(true)"));
        assertFalse(GBSDK.getInstance().isLogined());
        // Logout clears the stored user and sends the leaving uid to the logout endpoint.
        assertNull(UserStorage.loadUser(activity));
        List<java.util.Map<String, String>> logouts = server.received(ServerUrls.LOGOUT_API);
        assertEquals(uid, logouts.get(logouts.size() - 1).get("uid"));

        // With no stored user, the next login shows the panel with Guest again.
        GBSDK.getInstance().login(activity, heard);
        waitFor(() -> activity.findViewById(R.id.gb_login_id1_btn) != null);
        assertNotNull(button("Guest"));
    }

    @Test
    public void unknownLoginReachesTheAdminEndpoint() {
        String name = uniqueName();
        register(name, "secret1");
        HashMap<String, String> params = new HashMap<>();
        params.put("userName", name);
        params.put("password", "secret1");
        // Logs in with a registered account's name and password; the user comes back with
        // logintype Unknown.
        new UnknownLogin().login(activity, params, heard);
        waitFor(() -> heard.calls.contains("login(true)"));
        assertEquals(name, heard.user.userName);
        assertEquals("Unknown", heard.user.logintype);

        // A wrong password makes it report login(false).
        params.put("password", "wrong12");
        heard.calls.clear();
        new UnknownLogin().login(activity, params, heard);
        waitFor(() -> heard.calls.contains("login(false)"));
    }
}
