/*
 * Keeps one process-wide list of listeners that notifyListeners calls together. Adding and
 * removing are synchronized on the instance; notification copies the list under the same lock and
 * calls the listeners outside it, so a listener can add or remove listeners during its callback.
 */
package com.dorsator.sdk.util.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners told when the login views should close.
 */
public class CallbackManager {
    private static CallbackManager instance;

    private List<Callback> listeners = new ArrayList<Callback>();

    public interface Callback {
        void onNotify();
    }

    private CallbackManager() {
    }

    public static CallbackManager getInstance() {
        if (instance == null) {
            synchronized (CallbackManager.class) {
                if (instance == null) {
                    instance = new CallbackManager();
                }
            }
        }
        return instance;
    }

    public synchronized void addListener(Callback listener) {
        // Null and already-registered listeners are ignored, so each listener runs once per
        // notification.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Callback listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        // 复制一份，监听者在回调中会移除自己
        List<Callback> copy;
        synchronized (this) {
            copy = new ArrayList<Callback>(listeners);
        }
        for (Callback listener : copy) {
            // Runs on the caller's thread; a listener removed after the copy was taken is still
            // called this round.
            listener.onNotify();
        }
    }
}
