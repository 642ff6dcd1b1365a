// Stand-in for the LINE SDK's LineLoginApi: only the members this SDK calls.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

/**
 * The caller starts the login intent for result with its own request code and passes the result
 * intent back here. A missing result intent or one without extras is CANCEL; extras without
 * EXTRA_USER_ID are INTERNAL_ERROR; otherwise SUCCESS with EXTRA_USER_ID and EXTRA_DISPLAY_NAME.
 */
public final class LineLoginApi {

    /** Action of the login intent, and its channel id extra. */
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.stub.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channelId";

    /** Extras of the result intent. */
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_DISPLAY_NAME = "displayName";

    private LineLoginApi() {
    }

    public static Intent getLoginIntent(Context context, String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            throw new IllegalArgumentException("LINE channel id is empty");
        }
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra(EXTRA_CHANNEL_ID, channelId);
        return intent;
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null,
                    new LineApiError("login cancelled"));
        }
        String userId = extras.getString(EXTRA_USER_ID);
        if (userId == null || userId.isEmpty()) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null,
                    new LineApiError("login result has no " + EXTRA_USER_ID));
        }
        return new LineLoginResult(LineApiResponseCode.SUCCESS,
                new LineProfile(userId, extras.getString(EXTRA_DISPLAY_NAME)), LineApiError.NONE);
    }
}
