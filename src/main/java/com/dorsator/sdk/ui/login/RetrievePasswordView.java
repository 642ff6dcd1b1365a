/*
 * Shows the password-retrieval form, an email field and a next button, added full-screen to the
 * Activity's content. The next button first checks the email locally, then sends it through
 * MessageRequest. Whatever message comes back is shown in a toast after the delayed loading
 * indicator is hidden, and the form stays open afterwards. Close and back remove it, and a layout
 * listener scrolls it above the soft keyboard.
 */
package com.dorsator.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.config.login.MessageRequest;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.BaseClickHandler;
import com.dorsator.sdk.util.EmailValidator;
import com.dorsator.sdk.util.callback.CallbackManager;
import com.dorsator.sdk.util.dialog.LoadingDialog;
import com.dorsator.sdk.util.dialog.ToastHelper;
import com.dorsator.sdk.util.keyboard.KeyboardHelper;

import java.util.HashMap;

public class RetrievePasswordView extends BaseClickHandler {
    private View rootView;

    private Activity activity;

    private EditText emailInput;
    private Button nextButton;
    private ViewGroup parentView;
    /**
     * Accumulated scroll of the inner layout while the keyboard is up; reset to 0 when it closes.
     */
    private int scrollOffset = 0;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Uses the same keyboard logic as the other login forms but with a 70-pixel margin. Example:
     * frame bottom 1000, button top 950 and height 100 give scrollY 50 and offset 120, so the
     * button ends well clear of the keyboard.
     */
    private void observeKeyboard(final View watchedView, final View inputView) {
        watchedView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                watchedView.getWindowVisibleDisplayFrame(r);

                int heightDiff = watchedView.getRootView().getHeight() - r.bottom;
                if(heightDiff > 150) { // If keyboard is visible
                    int[] viewPos = new int[2];
                    inputView.getLocationInWindow(viewPos);
                    int scrollY = viewPos[1] + inputView.getHeight() - r.bottom;
                    scrollOffset = Math.max(0, scrollOffset + scrollY + 70);
                } else {
                    scrollOffset = 0;
                }

                watchedView.scrollTo(0, scrollOffset);
            }
        });
    }

    /**
     * The reply is shown only through message; the form is not dismissed, so the user can send
     * again.
     */
    private void requestReset(){
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("email", emailInput.getText().toString());

        new MessageRequest().fetchMessage(activity, parameters, new GBSDKListener() {
            @Override
            public void message(final String msg) {
                super.message(msg);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismissLoading();
                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Scheduled after the request starts; dismissLoading in the reply hides it.
        LoadingDialog.showLoadingDelayed(activity, 500);
    }

    /**
     * Requires inflate to have run, since rootView and parentView are set only there.
     */
    private void dismiss() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        parentView.removeView(rootView);
    }

    /**
     * Empty input and an address that EmailValidator rejects share one toast and return false.
     */
    private boolean validateEmail(){
        String message = "";
        if((emailInput.getText() == null || emailInput.getText().length()==0) || !EmailValidator.isValid(emailInput.getText().toString())) {
            message = activity.getString(R.string.gb_login_retrieve_input_cerrect_email);
            ToastHelper.showToast(activity, message);
            return false;
        }
        return true;
    }

    protected void inflate(){
        rootView = LayoutInflater.from(activity).inflate(R.layout.gb_login_gamebegin_retrieve, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootView, params);
        parentView = (ViewGroup)rootView.getParent();

        emailInput = activity.findViewById(R.id.gb_login_retrieve_edit);
        // Login mode 1 swaps the hint's literal placeholder word for the configured display name.
        if(SdkConfig.getInstance().gameConfig.loginMode==1){
            String account = activity.getString(R.string.gb_login_hint_login_name).replace("GameBegin",SdkConfig.getInstance().gameConfig.displayName);
            emailInput.setHint(account);
        }

        ImageButton closeButton = activity.findViewById(R.id.gb_login_retrieve_close);
        if(SdkConfig.getInstance().showCloseButton) {
            closeButton.setOnClickListener(this);
        }else {
            closeButton.setVisibility(View.GONE);
        }
        activity.findViewById(R.id.gb_login_retrieve_back).setOnClickListener(this);
        activity.findViewById(R.id.gb_login_retrieve_next_btn).setOnClickListener(this);

        // Looks up the same next button that already got the click handler above, to anchor
        // keyboard scrolling.
        nextButton = activity.findViewById(R.id.gb_login_retrieve_next_btn);
        LinearLayout scrollView = activity.findViewById(R.id.gb_login_gamebegin_retrieve);
        observeKeyboard(scrollView, nextButton);
        KeyboardHelper.setupHideKeyboard(activity, rootView);
    }

    public void show(Context context, GBSDKListener listener){
        activity = (Activity)context;
        inflate();
    }

    /**
     * Close removes the form and notifies CallbackManager listeners, which also dismisses
     * LoginDialog when this form was opened from it. Back removes only this form, and next submits
     * only after the email check passes.
     */
    @Override
    public void onClick(View v) {
        KeyboardHelper.hideKeyboard(activity);
        int id = v.getId();
        if(id == R.id.gb_login_retrieve_close){
            dismiss();
            CallbackManager.getInstance().notifyListeners();
        } else if (id == R.id.gb_login_retrieve_back) {
            dismiss();
        } else if (id==R.id.gb_login_retrieve_next_btn) {
            if(validateEmail()) {
                requestReset();
            }
        }
    }
}
