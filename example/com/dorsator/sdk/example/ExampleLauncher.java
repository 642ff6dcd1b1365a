/*
 * main runs this class's single test through JUnit and exits with status 0 on success or 1
 * otherwise, printing each failure's trace. The test starts PlatformServer, points two system
 * properties at its base URL, then builds ExampleGameActivity under Robolectric with the server's
 * game id and app key. It waits for the login panel, lists the visible buttons by tag, clicks the
 * one tagged Guest, and waits until the SDK reports a login.
 */
package com.dorsator.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorsator.sdk.GBSDK;
import com.dorsator.sdk.R;
import com.dorsator.sdk.model.SdkConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubserver.PlatformServer;

/**
 * Starts the stand-in platform server, points the SDK at it and runs ExampleGameActivity under
 * Robolectric, the host here: the game starts, the login panel shows, the player taps Guest.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * The seven login slot ids in slot order, scanned after the panel appears to find which slots
     * are visible.
     */
    private static final int[] LOGIN_BUTTONS = {R.id.gb_login_id1_btn, R.id.gb_login_id2_btn, R.id.gb_login_id3_btn,
            R.id.gb_login_id4_btn, R.id.gb_login_id5_btn, R.id.gb_login_id6_btn, R.id.gb_login_id7_btn};

    public static void main(String[] args) {
        // Set before the run starts so the Robolectric runner sees it when it prepares the
        // environment.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(ExampleLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        PlatformServer server = PlatformServer.start();
        // Both properties are set before the activity is built, because building it runs onCreate
        // and with it the SDK's init and login.
        System.setProperty("gbsdk.baseUrl", server.baseUrl());
        System.setProperty("gbsdk.editBaseUrl", server.baseUrl());
        System.out.println("platform server (stand-in): " + server.baseUrl());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleGameActivity.class)
                .putExtra(ExampleGameActivity.EXTRA_GAME_ID, server.gameId())
                .putExtra(ExampleGameActivity.EXTRA_APP_KEY, server.appKey());
        // setup() takes the activity through create, start and resume and makes it visible, so
        // every forwarded lifecycle call runs once.
        Activity game = Robolectric.buildActivity(ExampleGameActivity.class, intent).setup().get();

        // The panel is added after asynchronous work, so this polls until the first slot's view
        // exists.
        waitFor(() -> game.findViewById(R.id.gb_login_id1_btn) != null);
        System.out.println("login list from the server: " + SdkConfig.getInstance().gameConfig.loginList);
        View guest = null;
        StringBuilder shown = new StringBuilder();
        // Hidden slots are skipped through isShown; the tags of visible ones are joined with ", ".
        for (int id : LOGIN_BUTTONS) {
            View button = game.findViewById(id);
            if (button.isShown()) {
                shown.append(shown.length() == 0 ? "" : ", ").append(button.getTag());
                if ("Guest".equals(button.getTag())) {
                    guest = button;
                }
            }
        }
        System.out.println("login panel buttons: " + shown);

        System.out.println("player taps Guest");
        // If no visible button is tagged Guest, guest is still null here and the test ends with a
        // NullPointerException.
        guest.performClick();
        waitFor(() -> GBSDK.getInstance().isLogined());
        System.out.println("isLogined: " + GBSDK.getInstance().isLogined());
        // Stopped only when every step above succeeded.
        server.stop();
    }

    /**
     * Checks the condition before each round, and each round idles the main looper and sleeps 10
     * ms, up to 1000 rounds, about ten seconds plus idle time. It returns quietly even when the
     * condition never holds; the final idle runs work posted after the last check.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
