// Stand-in for the Twitter Kit's DefaultLogger: only the members this SDK calls.
package com.twitter.sdk.android.core;

public class DefaultLogger {

    private final int logLevel;

    public DefaultLogger(int logLevel) {
        this.logLevel = logLevel;
    }

    public int getLogLevel() {
        return logLevel;
    }
}
