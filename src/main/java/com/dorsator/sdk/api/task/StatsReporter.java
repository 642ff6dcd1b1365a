/*
 * Sends one statistics request on a new background thread: the caller's pairs are merged with the
 * common fields, signed, and sent as a GET, and the reply is only logged. A failure is printed and
 * dropped, with no retry.
 */
package com.dorsator.sdk.api.task;

import com.dorsator.sdk.api.HttpClient;
import com.dorsator.sdk.api.ServerUrls;
import com.dorsator.sdk.model.SdkConfig;
import com.dorsator.sdk.util.log.Logger;

import java.util.HashMap;

public class StatsReporter {
    public void report(final HashMap<String, String> params)
    {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String query = HttpClient.buildSignedQuery(params);
                try {
                    String jsonString = HttpClient.get(ServerUrls.buildUrl(SdkConfig.getInstance().autoLogin, ServerUrls.STATS_API), query);
                    Logger.warn("jsonString = ", jsonString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }
}
