// Stand-in for the Facebook Android SDK's callback manager implementation: keeps one handler per request code.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManagerImpl implements CallbackManager {

    /** Something that waits for the result of one request code. */
    public interface Handler {
        void onActivityResult(int resultCode, Intent data);
    }

    private final Map<Integer, Handler> handlers = new HashMap<>();

    public void registerHandler(int requestCode, Handler handler) {
        handlers.put(requestCode, handler);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Handler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }
}
