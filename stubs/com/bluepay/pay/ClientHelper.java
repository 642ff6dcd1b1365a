// Stand-in for the BluePay SDK's ClientHelper: only the members this SDK calls.
package com.bluepay.pay;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public final class ClientHelper {

    private static final AtomicLong counter = new AtomicLong();

    private ClientHelper() {
    }

    /** A transaction id that differs on every call. */
    public static String generateTid() {
        return "tid-" + counter.incrementAndGet() + "-"
                + UUID.randomUUID().toString().replace("-", "");
    }
}
