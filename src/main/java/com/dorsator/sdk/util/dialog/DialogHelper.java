/*
 * Builds and shows AlertDialogs with one or two buttons, routing every button to the same
 * GBSDKListener along with the DialogInterface button constant. builder() sets the title, message
 * and positive button, the public methods add a negative button where needed, and show() applies
 * one cancelable flag to both the back key and outside touches.
 */
package com.dorsator.sdk.util.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dorsator.sdk.GBSDKListener;

/**
 * Alert dialogs. A button click calls listener.message(which): positive -1, negative -2.
 */
public class DialogHelper {

    // 不可取消的对话框
    public static void showDialog(Context context, String title, String message, String positive,
                                  String negative, GBSDKListener listener) {
        // Not cancelable, so the dialog closes only through one of its two buttons.
        show(builder(context, title, message, positive, listener)
                .setNegativeButton(negative, clickListener(listener)), false);
    }

    // 只有一个按钮
    public static void showSimpleDialog(Context context, String title, String message,
                                        String positive, boolean cancelable,
                                        GBSDKListener listener) {
        // When cancelable, closing by back key or outside touch calls no listener, since no cancel
        // listener is set.
        show(builder(context, title, message, positive, listener), cancelable);
    }

    // 可取消的对话框
    public static void showCancelableDialog(Context context, String title, String message,
                                            String positive, String negative,
                                            GBSDKListener listener) {
        show(builder(context, title, message, positive, listener)
                .setNegativeButton(negative, clickListener(listener)), true);
    }

    private static AlertDialog.Builder builder(Context context, String title, String message,
                                               String positive, GBSDKListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, clickListener(listener));
    }

    private static void show(AlertDialog.Builder builder, boolean cancelable) {
        AlertDialog dialog = builder.setCancelable(cancelable).create();
        // Keeps outside touches in line with setCancelable, which on its own governs only the back
        // key.
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.show();
    }

    private static DialogInterface.OnClickListener clickListener(final GBSDKListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With a null listener the buttons only close the dialog.
                if (listener != null) {
                    listener.message(which);
                }
            }
        };
    }
}
