// Stand-in for the Twitter Kit's TwitterCore: only the members this SDK calls.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore instance;

    private final SessionManager sessionManager = new SessionManager();

    private TwitterCore() {
    }

    public static synchronized TwitterCore getInstance() {
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
