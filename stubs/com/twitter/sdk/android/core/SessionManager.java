// Stand-in for the Twitter Kit's session manager: holds the active session.
package com.twitter.sdk.android.core;

public class SessionManager {

    private TwitterSession activeSession;

    public synchronized TwitterSession getActiveSession() {
        return activeSession;
    }

    public synchronized void setActiveSession(TwitterSession session) {
        activeSession = session;
    }

    public synchronized void clearActiveSession() {
        activeSession = null;
    }
}
