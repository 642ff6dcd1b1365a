/*
 * Hides the soft keyboard when the player touches outside a text field. setupHideKeyboard walks a
 * view tree recursively. It gives each view that is not an EditText, including container groups, a
 * touch listener that calls hideKeyboard. hideKeyboard asks the input method service to hide input
 * for the window of whichever view currently has focus.
 */
package com.dorsator.sdk.util.keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardHelper {

    /**
     * Touching any view that is not an EditText hides the keyboard.
     */
    public static void setupHideKeyboard(final Activity activity, View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setupHideKeyboard(activity, group.getChildAt(i));
            }
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (focused == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
