// Stand-in for the Facebook Android SDK's CallbackManager: only the members this SDK calls.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /**
     * Hands an activity result to whatever registered for its request code. Returns false when
     * nothing here waits for that request code.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
