package com.dorsator.sdk.util;

import android.view.View;

/**
 * Click listener base. onClick hands the view to onViewClick, which subclasses override.
 */
public class BaseClickHandler implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }

    public void onViewClick(View view) {
    }
}
