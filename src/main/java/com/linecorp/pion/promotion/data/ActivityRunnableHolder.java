package com.linecorp.pion.promotion.data;

import android.util.SparseArray;

import com.linecorp.pion.promotion.PromotionManager;
import com.linecorp.pion.promotion.callback.PromotionCallback;
import com.linecorp.pion.promotion.callback.TriggerCallbackManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Opens a trigger's promotion screens one after another. The screens added since the last
 * postActivity belong to the trigger key it names; each completed screen opens the next, and when
 * none is left the trigger's callback hears that the screens were dismissed.
 */
public class ActivityRunnableHolder {
    private static final ActivityRunnableHolder INSTANCE = new ActivityRunnableHolder();

    private final List<Runnable> added = new ArrayList<>();
    private final SparseArray<Queue<Runnable>> queues = new SparseArray<>();

    public static ActivityRunnableHolder getInstance() {
        return INSTANCE;
    }

    public synchronized void addRunnable(Runnable runnable) {
        added.add(runnable);
    }

    public synchronized void postActivity(int key) {
        queues.put(key, new ArrayDeque<>(added));
        added.clear();
        runNext(key);
    }

    public synchronized void completed(int key) {
        runNext(key);
    }

    private void runNext(int key) {
        Queue<Runnable> queue = queues.get(key);
        if (queue == null) {
            return;
        }
        Runnable next = queue.poll();
        if (next != null) {
            next.run();
            return;
        }
        queues.remove(key);
        PromotionManager.sharedInstance().doCallback(PromotionCallback.Event.ON_WEBVIEW_DISMISSED,
                TriggerCallbackManager.getInstance().get(key), 0, "Promotion webview dismissed.");
        TriggerCallbackManager.getInstance().remove(key);
    }
}
