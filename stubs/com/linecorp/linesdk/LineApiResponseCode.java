// Stand-in for the LINE SDK's response code enum: only the constants this SDK checks.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    INTERNAL_ERROR
}
