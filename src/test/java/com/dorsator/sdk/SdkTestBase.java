package com.dorsator.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.iap.cache.BillingHelper;
import com.dorsator.sdk.model.SdkConfig;
import com.bluepay.pay.BluePay;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubserver.PlatformServer;

/**
 * Runs each test as a game would: a fresh Activity, the SDK's singletons new, and the stand-in
 * platform server (one per JVM) behind ServerUrls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static PlatformServer server;
    private static final Locale DEVICE_LOCALE = Locale.getDefault();

    protected Activity activity;

    // The SDK's singletons: a game process starts with none.
    private static final String[] SINGLETONS = {
            "com.dorsator.sdk.GBSDK", "com.dorsator.sdk.model.SdkConfig",
            "com.dorsator.sdk.ui.login.LoginManager", "com.dorsator.sdk.ui.webview.WebViewManager",
            "com.dorsator.sdk.ui.webview.cookie.CookieHelper", "com.dorsator.sdk.iap.IapManager",
            "com.dorsator.sdk.iap.GoogleIapManager", "com.dorsator.sdk.tracker.TrackerManager",
            "com.dorsator.sdk.facebook.FacebookLogin", "com.dorsator.sdk.googleplay.GooglePlayLogin",
            "com.dorsator.sdk.line.LineLogin", "com.dorsator.sdk.twitter.TwitterManager",
            "com.dorsator.sdk.util.callback.CallbackManager",
    };
    // Other static state kept between calls: class and field.
    private static final String[][] STATIC_FIELDS = {
            {"com.dorsator.sdk.ui.webview.jsjava.GBFloat", "uploadCallback"},
            {"com.dorsator.sdk.ui.webview.jsjava.GBCharge", "isRequestBluePay"},
            {"com.dorsator.sdk.util.locale.LocaleHelper", "context"},
            {"com.dorsator.sdk.util.locale.LocaleHelper", "language"},
            {"com.dorsator.sdk.util.dialog.LoadingDialog", "dialog"},
    };

    @Before
    public void startGame() throws Exception {
        if (server == null) {
            server = PlatformServer.start();
            System.setProperty("gbsdk.baseUrl", server.baseUrl());
            System.setProperty("gbsdk.editBaseUrl", server.baseUrl());
        }
        if (!ServerUrls.buildUrl(false, "").equals(server.baseUrl())) {
            throw new IllegalStateException("ServerUrls was loaded before the server started");
        }
        BillingHelper.resetForTest();
        BluePay.setPaidForTest(false);
        Locale.setDefault(DEVICE_LOCALE);
        restartGame();
    }

    /** A new game process on the same device: the SDK starts anew, what it stored stays. */
    protected void restartGame() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> clazz = Class.forName(name);
            for (Field field : clazz.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == clazz) {
                    clear(field);
                }
            }
        }
        for (String[] classAndField : STATIC_FIELDS) {
            clear(Class.forName(classAndField[0]).getDeclaredField(classAndField[1]));
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void clear(Field field) throws IllegalAccessException {
        field.setAccessible(true);
        field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
    }

    /** Inits the SDK as a game does and closes the update dialog that the server's newer version brings. */
    protected void initSdk() {
        GBSDK.getInstance().initSDK(activity, server.gameId(), server.appKey(), false);
        waitFor(() -> SdkConfig.getInstance().gameConfig.loaded && ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
    }

    /** Lets the main looper run until the condition holds; worker threads post their results there. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    /** Runs the main looper's delayed tasks (banner, notice, retries) as if time had passed. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id));
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
