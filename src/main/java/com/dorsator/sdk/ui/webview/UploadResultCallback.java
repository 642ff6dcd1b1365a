package com.dorsator.sdk.ui.webview;

/**
 * Result of an UploadTask: the HTTP status code (or "-1" on an error) and the response body (or
 * the error message). Called on the upload thread.
 */
public interface UploadResultCallback {
    String onUploadResult(String resultCode, String response);
}
