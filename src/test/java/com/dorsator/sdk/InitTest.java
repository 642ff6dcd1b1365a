/*
 * Robolectric tests of GBSDK.initSDK against the test base's PlatformServer. They cover the loaded
 * game config and the request sent to the config service. They also cover the update dialog shown
 * when the server reports a newer version, a config whose view object is empty, and retry after a
 * connection failure. Two tests change shared state by reflection, either the server's private
 * data or the static ServerUrls.BASE_URL. Each restores it in a finally block so later tests see
 * the normal server.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.iap.GoogleIapManager;
import com.dorsator.sdk.model.ConfigModel;
import com.dorsator.sdk.model.SdkConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.PlatformServer;

public class InitTest extends SdkTestBase {

    @Test
    public void initLoadsTheGameConfigAndSetsUpTheSdk() {
        // ANDROID_ID is set before init so the test can check that config.androidId is read from
        // secure settings.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The market is set before init so it goes out in the config request, checked below in its
        // market field.
        GBSDK.getInstance().setMarket(GBSDKConstant.MARKET_TAPTAP);
        initSdk();

        SdkConfig config = SdkConfig.getInstance();
        assertEquals(activity.getPackageName(), config.packageName);
        assertEquals("1.0.0", config.versionName);
        assertFalse(config.deviceId.isEmpty());
        assertEquals("a1b2c3", config.androidId);
        ConfigModel game = config.gameConfig;
        // The list is compared element by element, so order matters as well as content.
        assertEquals(Arrays.asList("Guest", "GameBegin", "Facebook", "GooglePlay", "Twitter", "Line"), game.loginList);
        assertEquals(2, game.productIdSet.size());
        assertFalse(game.googleBase64.isEmpty());
        assertEquals(server.baseUrl() + "/sdk/bulletin.html", game.bulletinUrl);
        // billing setup started with the config's key, the trackers were set up
        assertNotNull(GoogleIapManager.getInstance().helper);
        assertFalse(ShadowLog.getLogsForTag("FacebookStub").isEmpty());

        // Takes the last config request, since earlier inits on the same server may have sent
        // others.
        List<Map<String, String>> requests = server.received(ServerUrls.SERVICE_CONFIG_API);
        Map<String, String> request = requests.get(requests.size() - 1);
        assertEquals("TapTap", request.get("market"));
        assertEquals(config.deviceId, request.get("deviceId"));
        assertEquals("6.0.2", GBSDK.getInstance().sdkVersion());
    }

    @Test
    public void aNewerServerVersionShowsTheUpdateDialogWhoseDownloadOpensTheUrl() {
        GBSDK.getInstance().initSDK(activity, server.gameId(), server.appKey(), false);
        // The dialog appears only after the asynchronous update check answers.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available.", shadowOf(dialog).getTitle().toString());
        // The positive button is the download choice; it must start an ACTION_VIEW intent for the
        // store page of the app's package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dorsator.demo", download.getDataString());
    }

    @Test
    public void theUpdateDialogNeedsANewerVersionAndLaterDownloadsNothing() throws Exception {
        // the server has 9.9.9; versions compare part by part as numbers
        for (String local : new String[]{"9.9.9", "9.9.10"}) {
            // Overrides the installed versionName seen through the package manager, so this init's
            // update check compares this value.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = local;
            // Counts update requests so far, so the wait below can tell that this init's own check
            // has reached the server.
            int checks = server.received(ServerUrls.SERVICE_UPDATES_API).size();
            GBSDK.getInstance().initSDK(activity, server.gameId(), server.appKey(), false);
            waitFor(() -> SdkConfig.getInstance().gameConfig.loaded && server.received(ServerUrls.SERVICE_UPDATES_API).size() > checks);
            // the check's answer reaches the main looper just after the server has it
            Thread.sleep(300);
            idle();
            // 9.9.9 equals the server and 9.9.10 is newer (10 beats 9 as a number even though "10"
            // sorts before "9" as text), so no dialog may appear. The local string serves as the
            // failure message.
            assertNull(local, ShadowAlertDialog.getLatestAlertDialog());
        }

        // Back to 1.0.0, older than the server's 9.9.9, so the dialog appears again.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.0.0";
        GBSDK.getInstance().initSDK(activity, server.gameId(), server.appKey(), false);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button is the later choice; it must close the dialog without starting any
        // activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aConfigWhoseViewHasNoMarginStillLoads() throws Exception {
        // Reaches the server's private data JSON so the config's view object can be swapped for an
        // empty one.
        Field data = PlatformServer.class.getDeclaredField("data");
        data.setAccessible(true);
        JSONObject config = ((JSONObject) data.get(server)).getJSONObject("config");
        // remove returns the original view so the finally block can put it back for later tests.
        Object view = config.remove("view");
        config.put("view", new JSONObject());
        try {
            initSdk();
        } finally {
            config.put("view", view);
        }
        // Loading still completes with an empty view object: the login list is parsed.
        assertTrue(SdkConfig.getInstance().gameConfig.loginList.contains("Guest"));
    }

    @Test
    public void aServerFailureShowsTheToastAndRetries() throws Exception {
        // BASE_URL is static; pointing it at port 1 on the loopback address makes the connection
        // attempts fail.
        Field baseUrl = ServerUrls.class.getDeclaredField("BASE_URL");
        baseUrl.setAccessible(true);
        baseUrl.set(null, "http://127.0.0.1:1");
        try {
            GBSDK.getInstance().initSDK(activity, server.gameId(), server.appKey(), false);
            // The exact connection-failure toast text is compared.
            waitFor(() -> "Can't to connect to the server...".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restored as soon as the toast shows, so the retry reaches the working server.
            baseUrl.set(null, server.baseUrl());
        }
        // The failed attempt leaves the config unloaded.
        assertFalse(SdkConfig.getInstance().gameConfig.loaded);
        // Advancing 5000 ms lets the retry run, which then loads against the restored URL.
        advance(5000);
        waitFor(() -> SdkConfig.getInstance().gameConfig.loaded);
        assertTrue(SdkConfig.getInstance().gameConfig.loginList.contains("Guest"));
    }
}
