/*
 * Hands out increasing int keys for trigger callbacks, and looks callbacks up or drops them by
 * key. Every method synchronizes on the one shared instance.
 */
package com.linecorp.pion.promotion.callback;

import android.util.SparseArray;

/**
 * Keeps each running trigger's callback under a key that travels with its promotion screens.
 */
public class TriggerCallbackManager {
    private static final TriggerCallbackManager INSTANCE = new TriggerCallbackManager();

    private final SparseArray<TriggerCallback> callbacks = new SparseArray<>();
    private int nextKey = 0;

    public static TriggerCallbackManager getInstance() {
        return INSTANCE;
    }

    public synchronized int put(TriggerCallback callback) {
        // The pre-increment makes the first key 1, so 0 is never handed out; a later put never
        // reuses a removed key.
        callbacks.put(++nextKey, callback);
        return nextKey;
    }

    public synchronized TriggerCallback get(int key) {
        return callbacks.get(key);
    }

    public synchronized void remove(int key) {
        callbacks.remove(key);
    }
}
