// Stand-in for the LINE SDK's LineApiClientBuilder: only the members this SDK calls.
package com.linecorp.linesdk.api;

import android.content.Context;

public class LineApiClientBuilder {

    private final String channelId;

    public LineApiClientBuilder(Context context, String channelId) {
        this.channelId = channelId;
    }

    public LineApiClient build() {
        return new Client(channelId);
    }

    /** A client for one channel; logout ends its session. */
    private static class Client implements LineApiClient {

        private final String channelId;
        private boolean loggedIn = true;

        Client(String channelId) {
            this.channelId = channelId;
        }

        @Override
        public void logout() {
            loggedIn = false;
        }

        @Override
        public String toString() {
            return "LineApiClient{channelId=" + channelId + ", loggedIn=" + loggedIn + "}";
        }
    }
}
