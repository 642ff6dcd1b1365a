/*
 * Shared state linking the image picker request to its activity result.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.net.Uri;

public class UploadConstants {

    public static Uri uploadUri;

    public static int requestCode = 151;

}
