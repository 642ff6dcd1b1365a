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
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive, clickListener(listener));
        builder.setNegativeButton(negative, clickListener(listener));
        builder.setCancelable(false);
        builder.create().show();
    }

    // 只有一个按钮
    public static void showSimpleDialog(Context context, String title, String message,
                                        String positive, boolean cancelable,
                                        GBSDKListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive, clickListener(listener));
        builder.setCancelable(cancelable);
        builder.create().show();
    }

    // 可取消的对话框
    public static void showCancelableDialog(Context context, String title, String message,
                                            String positive, String negative,
                                            GBSDKListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positive, clickListener(listener));
        builder.setNegativeButton(negative, clickListener(listener));
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private static DialogInterface.OnClickListener clickListener(final GBSDKListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.message(which);
                }
            }
        };
    }
}
