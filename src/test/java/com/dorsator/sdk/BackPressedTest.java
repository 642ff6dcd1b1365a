/*
 * Robolectric tests of GBSDK.backPressed. Before init it does nothing. Once initialized it shows
 * an exit dialog with custom or resource texts, and while a web view is visible it closes that
 * instead of showing a dialog. The shared exitListener copies the flag it receives through message
 * into exited, which the tests read afterwards.
 */
package com.dorsator.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorsator.sdk.ui.webview.WebViewManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BackPressedTest extends SdkTestBase {
    /**
     * A one-element array lets the anonymous listener write a flag the test methods can read.
     */
    private final boolean[] exited = new boolean[1];
    private final GBSDKListener exitListener = new GBSDKListener() {
        @Override
        public void message(boolean exit) {
            exited[0] = exit;
        }
    };

    @Test
    public void beforeInitABackPressIsIgnored() {
        GBSDK.getInstance().backPressed(exitListener);
        // No dialog was ever created, so the latest dialog is null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void showsTheExitDialogWhoseCancelKeepsTheGameRunning() {
        initSdk();
        GBSDK.getInstance().backPressed("Leave", "Quit now?", "Yes", "No", exitListener);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Quit now?", shadowOf(dialog).getMessage().toString());
        // OK (-2, the negative button) ends the game with System.exit, which no test survives.
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The positive button is the cancel choice; clicking it must close the dialog without
        // reporting an exit or finishing the activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(exited[0]);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theDefaultTextsComeFromTheResources() {
        initSdk();
        // The one-argument overload takes its message and OK text from the gb_exit_game and
        // gb_exit_OK strings.
        GBSDK.getInstance().backPressed(exitListener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.gb_exit_game), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.gb_exit_OK), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void aShowingWebViewIsClosedInstead() {
        initSdk();
        // The page comes from the test server; visible confirms the web view is up before back is
        // pressed.
        GBSDK.getInstance().showWebView(activity, server.baseUrl() + "/sdk/bulletin.html");
        assertTrue(WebViewManager.getInstance().visible);

        GBSDK.getInstance().backPressed(exitListener);
        // Back removes the web view from the layout and shows no exit dialog.
        assertFalse(WebViewManager.getInstance().visible);
        assertNull(activity.findViewById(R.id.gb_webview));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Wraps Robolectric's shadowOf for dialogs so getMessage can be read from the shadow.
     */
    private static org.robolectric.shadows.ShadowAlertDialog shadowOf(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }
}
