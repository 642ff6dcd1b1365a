/*
 * Stores a context and a language code in static fields and applies the language only once both
 * exist. init and setLanguage each store their value and call apply, so they may come in either
 * order, and a later setLanguage switches the language again. apply makes the mapped Locale the
 * JVM default and writes it into the context's resource configuration.
 */
package com.dorsator.sdk.util.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.dorsator.sdk.GBSDKConstant;

import java.util.Locale;

/**
 * Applies the SDK language to the resources of the context given to init.
 */
public class LocaleHelper {
    private static Context context;
    // 未设置时为null，不改变语言
    private static String language;

    public static void init(Context ctx) {
        context = ctx;
        apply();
    }

    public static void setLanguage(String code) {
        language = code;
        apply();
    }

    private static void apply() {
        if (context == null || language == null) {
            return;
        }
        Locale locale = toLocale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.setLocale(locale);
        resources.updateConfiguration(config, dm);
    }

    private static Locale toLocale(String code) {
        // Constants match ignoring case; any other code becomes a language-only Locale, so "en"
        // yields Locale("en") with no country.
        if (GBSDKConstant.LANG_DEFAULT.equalsIgnoreCase(code)) {
            // 设备语言
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        } else if (GBSDKConstant.LANG_ZH_CN.equalsIgnoreCase(code)) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (GBSDKConstant.LANG_ZH_HK.equalsIgnoreCase(code)) {
            return new Locale("zh", "HK");
        }
        return new Locale(code);
    }
}
