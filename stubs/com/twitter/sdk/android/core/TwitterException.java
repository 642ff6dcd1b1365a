// Stand-in for the Twitter Kit's TwitterException: only the members this SDK calls.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
