/*
 * Turns the privacy-consent question into one boolean callback. If agreed is true, the constructor
 * reports consent at once and builds no dialog. Otherwise it shows a dialog that cannot be
 * cancelled, and its two buttons report the player's answer to the listener.
 */
package com.dorsator.sdk.ui.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;

/**
 * 隐私协议弹窗. A player who agreed before gets message(true) at once and sees nothing; otherwise
 * the dialog asks, and its buttons report message(true) or message(false).
 */
public class PrivacyPolicyDialog {

    /**
     * Stays null when agreed is true, because the constructor returns before building the dialog.
     */
    private AlertDialog dialog;

    public PrivacyPolicyDialog(Activity activity, boolean agreed, final GBSDKListener listener) {
        if (agreed) {
            //已同意过，不再显示
            if (listener != null) {
                listener.message(true);
            }
            // Returning here means a prior consent never shows any UI, and the listener has
            // already been called from inside the constructor.
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.gb_privacy_policy);
        // With cancelling off, Back or a tap outside cannot close the dialog, so the player must
        // press one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.gb_privacy_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.message(true);
                }
            }
        });
        builder.setNegativeButton(R.string.gb_privacy_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.message(false);
                }
            }
        });
        dialog = builder.create();
        dialog.show();
    }
}
