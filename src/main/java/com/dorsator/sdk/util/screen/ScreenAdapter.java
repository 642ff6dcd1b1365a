/*
 * Rewrites the Application's display metrics in place when adapt runs, so the screen width spans
 * designWidth dp while the font-to-density ratio stays the same.
 */
package com.dorsator.sdk.util.screen;

import android.app.Application;
import android.util.DisplayMetrics;

/**
 * Scales the app's density so the screen width is designWidth units wide.
 */
public class ScreenAdapter {
    private Application application;
    private float designWidth;

    public ScreenAdapter(Application application, float designWidth) {
        this.application = application;
        this.designWidth = designWidth;
    }

    public void adapt() {
        DisplayMetrics dm = application.getResources().getDisplayMetrics();
        // 字体缩放比例保持不变
        float fontScale = dm.scaledDensity / dm.density;
        // E.g. 1080 px with designWidth 360 gives density 3 and densityDpi 480; a fontScale of
        // 1.15 makes scaledDensity 3.45.
        float density = dm.widthPixels / designWidth;
        dm.density = density;
        dm.scaledDensity = density * fontScale;
        dm.densityDpi = (int) (density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
