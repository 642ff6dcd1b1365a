// Stand-in for the Facebook Android SDK's FacebookCallback: only the members this SDK calls.
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
