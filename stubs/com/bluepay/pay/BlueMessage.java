// Stand-in for the BluePay SDK's BlueMessage: only the members this SDK calls, plus what it carries.
package com.bluepay.pay;

public class BlueMessage {

    private final int code;
    private final String desc;
    private final String transactionId;
    private final String tid;

    BlueMessage(int code, String desc, String transactionId, String tid) {
        this.code = code;
        this.desc = desc;
        this.transactionId = transactionId;
        this.tid = tid;
    }

    /** 200 paid, 400 bad input, 603 the player did not pay. */
    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /** The game's transaction id given to the pay method. */
    public String getTransactionId() {
        return transactionId;
    }

    /** The tid the callback's onPrepared returned. */
    public String getTid() {
        return tid;
    }

    @Override
    public String toString() {
        return "BlueMessage{code=" + code + ", desc='" + desc + "', transactionId=" + transactionId
                + ", tid=" + tid + "}";
    }
}
