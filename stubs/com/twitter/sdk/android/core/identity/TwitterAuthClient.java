// Stand-in for the Twitter Kit's TwitterAuthClient: only the members this SDK calls.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * authorize starts the Twitter screen with startActivityForResult(intent, REQUEST_CODE), and
 * onActivityResult reads its answer: a resultCode other than RESULT_OK, or a result without a
 * valid EXTRA_USER_ID (a long, or a string holding one), goes to callback.failure. On success the
 * session becomes TwitterCore's active session.
 */
public class TwitterAuthClient {

    public static final int REQUEST_CODE = 1114;

    /** Action of the authorize intent, and its extra. */
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.stub.AUTHORIZE";
    public static final String EXTRA_CONSUMER_KEY = "consumerKey";

    /** Extras of the result intent. */
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SECRET = "secret";
    public static final String EXTRA_USER_ID = "userId";
    public static final String EXTRA_USER_NAME = "userName";

    private Callback<TwitterSession> pendingCallback;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterAuthConfig authConfig = Twitter.getAuthConfig();
        if (authConfig == null) {
            callback.failure(new TwitterException("Twitter.initialize was not called with an auth config"));
            return;
        }
        pendingCallback = callback;
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.putExtra(EXTRA_CONSUMER_KEY, authConfig.getConsumerKey());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        Callback<TwitterSession> callback = pendingCallback;
        pendingCallback = null;

        if (resultCode != Activity.RESULT_OK) {
            callback.failure(new TwitterException("Authorize canceled"));
            return;
        }
        Bundle extras = data == null ? null : data.getExtras();
        Long userId = extras == null ? null : readUserId(extras.get(EXTRA_USER_ID));
        if (userId == null) {
            callback.failure(new TwitterException("Authorize result has no valid " + EXTRA_USER_ID));
            return;
        }
        TwitterSession session = new TwitterSession(
                new TwitterAuthToken(extras.getString(EXTRA_TOKEN), extras.getString(EXTRA_SECRET)),
                userId, extras.getString(EXTRA_USER_NAME));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    private static Long readUserId(Object value) {
        if (value instanceof Long || value instanceof Integer) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
