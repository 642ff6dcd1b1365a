/*
 * Checks the SDK's settings calls: language, market, runtime permissions, the privacy policy
 * dialog and the store link. Language is read back from the activity's resource configuration. The
 * lang and market fields are read from the stats requests the server records, through
 * TrackingTest's helpers. Permission grants are counted from lines under the FortumoActivity log
 * tag, and forwarded results from the AnalyticsStub tag.
 */
package com.dorsator.sdk;

import static com.dorsator.sdk.TrackingTest.awaitAction;
import static com.dorsator.sdk.TrackingTest.logs;
import static com.dorsator.sdk.TrackingTest.stats;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;

import com.dorsator.sdk.model.SdkConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SettingsTest extends SdkTestBase {
    /**
     * Grant result values as PackageManager defines them: 0 granted, -1 denied.
     */
    private static final int GRANTED = 0;
    private static final int DENIED = -1;
    /**
     * Two permissions, so granting one leaves exactly one to request.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    @Test
    public void setLanguageAfterInitChangesTheActivityLocaleAndTheRequestLang() throws Exception {
        initSdk();
        // Stats requests counted before the call, so only later ones are searched.
        int before = stats();
        GBSDK.getInstance().setLanguage("th");
        // After init, setLanguage changes the activity's locale at once.
        assertEquals("th", language());
        // A tracked event shows the lang field the SDK now sends.
        GBSDK.getInstance().track("x");
        assertEquals("th", awaitAction(before, "gb_x").get("lang"));
    }

    @Test
    public void setLanguageBeforeInitOnlyWarns() throws Exception {
        String was = language();
        // Before init the call changes nothing, and init does not apply it later either.
        GBSDK.getInstance().setLanguage("vi");
        assertEquals(was, language());
        initSdk();
        assertEquals(was, language());
        int before = stats();
        GBSDK.getInstance().track("x");
        // Only checks that vi was not sent, because the language sent otherwise follows the device
        // locale.
        assertNotEquals("vi", awaitAction(before, "gb_x").get("lang"));
    }

    @Test
    public void setLanguageWithAnActivityAdoptsItWhenNoneIsStored() {
        // The overload with an activity works before init, and configurationChanged then applies
        // ja.
        GBSDK.getInstance().setLanguage(activity, "ja");
        GBSDK.getInstance().configurationChanged(activity.getResources().getConfiguration());
        assertEquals("ja", language());
    }

    @Test
    public void configurationChangedAndOnResumeApplyTheLanguageAgain() {
        initSdk();
        GBSDK.getInstance().setLanguage("de");
        // Resets the activity to English before each hook; configurationChanged and onResume must
        // each put de back.
        setActivityLocale(Locale.ENGLISH);
        GBSDK.getInstance().configurationChanged(activity.getResources().getConfiguration());
        assertEquals("de", language());
        setActivityLocale(Locale.ENGLISH);
        GBSDK.getInstance().onResume(activity);
        assertEquals("de", language());
    }

    @Test
    public void initWithALanguageAndSetMarketReachTheRequests() throws Exception {
        // A market set before init is sent with later stats requests.
        GBSDK.getInstance().setMarket("Huawei");
        GBSDK.getInstance().initSDK(activity, server.gameId(), server.appKey(), "vi", false);
        // Same wait as initSdk, but the update dialog is left open because only the requests
        // matter here.
        waitFor(() -> SdkConfig.getInstance().gameConfig.loaded && ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("vi", language());
        int before = stats();
        GBSDK.getInstance().track("x");
        Map<String, String> request = awaitAction(before, "gb_x");
        assertEquals(Arrays.asList("vi", "Huawei"), Arrays.asList(request.get("lang"), request.get("market")));
    }

    @Test
    public void setSDKPermissionStoresThemAndAfterInitRequestsTheMissingOnesWithCode103() {
        // Before init the list is only stored and no request is made.
        GBSDK.getInstance().setSDKPermission(PERMS);
        assertArrayEquals(PERMS, SdkConfig.getInstance().permissions);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        initSdk();
        // With the camera granted, only RECORD_AUDIO is requested, under code 103, and the grant
        // callback does not run.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        GBSDK.getInstance().setSDKPermission(PERMS);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(103, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(0, grants());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Now both are held, so the callback runs once.
        GBSDK.getInstance().setSDKPermission(PERMS);
        assertEquals(1, grants());
    }

    @Test
    public void permissionResultsArePassedOnAndTheCallbackRunsOnlyWhenAllAreGranted() {
        initSdk();
        // The overload without an activity also reaches the callback.
        GBSDK.getInstance().onRequestPermissionsResult(103, PERMS, new int[]{GRANTED, GRANTED});
        assertEquals(1, grants());
        // One denial means no callback.
        GBSDK.getInstance().onRequestPermissionsResult(activity, 103, PERMS, new int[]{GRANTED, DENIED});
        assertEquals(1, grants());
        GBSDK.getInstance().onRequestPermissionsResult(activity, 103, PERMS, new int[]{GRANTED, GRANTED});
        assertEquals(2, grants());
        // All three results are passed on to the analytics tag, whatever their outcome.
        assertEquals(3, logs("AnalyticsStub").stream().filter(l -> l.startsWith("onRequestPermissionsResult requestCode=103 "
                + "permissions=[android.permission.CAMERA, android.permission.RECORD_AUDIO]")).count());
    }

    @Test
    public void onlyRequestCode103RunsTheGrantCallback() {
        initSdk();
        // Other codes, including BluePay's 102, must not trigger the grant callback.
        for (int code : new int[]{2, 102, 104}) {
            GBSDK.getInstance().onRequestPermissionsResult(activity, code, PERMS, new int[]{GRANTED, GRANTED});
        }
        assertEquals(0, grants());
    }

    @Test
    public void privacyPolicyReportsTheAnswerAndSkipsTheDialogWhenAgreed() {
        List<Boolean> answers = new ArrayList<>();
        GBSDKListener listener = new GBSDKListener() {
            @Override
            public void message(boolean agreed) {
                answers.add(agreed);
            }
        };
        // Already agreed: the listener gets true at once and no dialog is shown.
        GBSDK.privacyPolicy(activity, true, "", listener);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList(true), answers);

        GBSDK.privacyPolicy(activity, false, "", listener);
        // The positive button answers true, the negative one false.
        clickOnLatestDialog(DialogInterface.BUTTON_POSITIVE);
        GBSDK.privacyPolicy(activity, false, "", listener);
        clickOnLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(true, true, false), answers);
    }

    @Test
    public void goGooglePlayOpensTheStorePageOfTheOwnPackage() {
        // The view intent points at the store details page with id set to the app's own package.
        GBSDK.getInstance().goGooglePlay(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        Uri page = intent.getData();
        assertEquals("play.google.com/store/apps/details", page.getHost() + page.getPath());
        assertEquals(activity.getPackageName(), page.getQueryParameter("id"));
    }

    private String language() {
        // First locale of the activity's configuration, which is what the SDK changes.
        return activity.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Changes the activity's locale directly and checks it took, so a later check proves the SDK
     * applied its own language again.
     */
    private void setActivityLocale(Locale locale) {
        Resources resources = activity.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        assertEquals(locale.getLanguage(), language());
    }

    /**
     * Counts exact "CODE_PAY_PERMISSION grant" lines, one per callback run.
     */
    private static long grants() {
        return logs("FortumoActivity").stream().filter("CODE_PAY_PERMISSION grant"::equals).count();
    }

    /**
     * Clicks a button on the showing dialog and runs the work it posts. It then resets, so the
     * next lookup finds only a newer dialog.
     */
    private static void clickOnLatestDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
        ShadowAlertDialog.reset();
    }
}
