// Stand-in for the Twitter Kit's Result: only the members this SDK calls.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
