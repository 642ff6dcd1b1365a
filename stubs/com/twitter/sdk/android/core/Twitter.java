// Stand-in for the Twitter Kit's Twitter entry point: only the members this SDK calls.
package com.twitter.sdk.android.core;

public final class Twitter {

    private static TwitterConfig config;

    private Twitter() {
    }

    public static synchronized void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }

    /** The auth config given to the last initialize, or null before initialize. */
    public static synchronized TwitterAuthConfig getAuthConfig() {
        return config == null ? null : config.twitterAuthConfig;
    }
}
