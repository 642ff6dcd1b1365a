package com.dorsator.sdk.util.callback;

import java.util.ArrayList;
import java.util.List;

/**
 * Listeners told when the login views should close.
 */
public class CallbackManager2 {
    private static CallbackManager2 instance;

    private List<Callback2> listeners = new ArrayList<Callback2>();

    public interface Callback2 {
        void onNotify();
    }

    private CallbackManager2() {
    }

    public static CallbackManager2 getInstance() {
        if (instance == null) {
            synchronized (CallbackManager2.class) {
                if (instance == null) {
                    instance = new CallbackManager2();
                }
            }
        }
        return instance;
    }

    public synchronized void addListener(Callback2 listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Callback2 listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        // 复制一份，监听者在回调中会移除自己
        List<Callback2> copy;
        synchronized (this) {
            copy = new ArrayList<Callback2>(listeners);
        }
        for (Callback2 listener : copy) {
            listener.onNotify();
        }
    }
}
