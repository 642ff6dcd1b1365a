// Stand-in for the BluePay SDK's IPayCallback: only the members this SDK calls.
package com.bluepay.pay;

public interface IPayCallback {

    /** The outcome of a payment. */
    void onFinished(BlueMessage message);

    /** Asked before a payment starts; returns the BluePay transaction id (tid) to use. */
    String onPrepared();
}
