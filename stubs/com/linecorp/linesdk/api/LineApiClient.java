// Stand-in for the LINE SDK's LineApiClient: only the members this SDK calls.
package com.linecorp.linesdk.api;

public interface LineApiClient {

    void logout();
}
