// Stand-in for the LINE SDK's LineLoginResult: only the members this SDK calls.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineLoginResult {

    private final LineApiResponseCode responseCode;
    private final LineProfile lineProfile;
    private final LineApiError errorData;

    LineLoginResult(LineApiResponseCode responseCode, LineProfile lineProfile, LineApiError errorData) {
        this.responseCode = responseCode;
        this.lineProfile = lineProfile;
        this.errorData = errorData;
    }

    public LineApiResponseCode getResponseCode() {
        return responseCode;
    }

    /** The signed-in profile; null unless the response code is SUCCESS. */
    public LineProfile getLineProfile() {
        return lineProfile;
    }

    /** What went wrong; LineApiError.NONE on success. */
    public LineApiError getErrorData() {
        return errorData;
    }
}
