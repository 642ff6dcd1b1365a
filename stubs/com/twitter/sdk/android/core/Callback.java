// Stand-in for the Twitter Kit's Callback: only the members this SDK calls.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
