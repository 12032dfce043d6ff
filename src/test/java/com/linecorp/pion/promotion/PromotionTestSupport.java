/*
 * Base class for the Robolectric promotion tests. Before each test, it puts a new PromotionManager
 * into the manager's holder, empties the other singletons' fields by reflection, starts a
 * PromotionServer on its default port and data, and launches BrownStoriesMainActivity from the
 * launch intent of com.linecorp.LGPJR. After each test, it stops the server. The callbacks turn
 * each answer into one line of heard, and waitFor runs the main looper until a condition on heard,
 * the server or the Unity log holds.
 */
package com.linecorp.pion.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.SparseArray;

import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.TriggerCallback;
import com.linecorp.pion.promotion.data.ActivityRunnableHolder;
import com.linecorp.pion.promotion.marketing.MarketingManager;
import com.linecorp.pion.promotion.util.LayoutConfigurationManager;
import com.linecorp.pion.promotion.util.PionPRWebUIEventHandlerManager;
import com.linecorp.pion.promotion.util.PromotionCache;
import com.linecorp.projectr.BrownStoriesMainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.PromotionServer;

/**
 * Runs the promotion module as the game does: in the main activity that the launcher starts, against the server stand-in
 * on the port of the app's setting. The module's singletons outlive a test, so each starts afresh.
 */
public abstract class PromotionTestSupport {
    protected PromotionServer server;
    protected BrownStoriesMainActivity game;
    /**
     * Answers in arrival order, as "initialized", "initialize error <code> <message>", "message
     * <code> <message>" or "error <code>". Tests match these lines by prefix or by index.
     */
    protected final List<String> heard = new ArrayList<>();

    protected final InitializeCallback initializeCallback = new InitializeCallback() {
        @Override
        public void onInitializeSuccess() {
            heard.add("initialized");
        }

        @Override
        public void onInitializeError(int code, String message) {
            heard.add("initialize error " + code + " " + message);
        }
    };

    protected final TriggerCallback triggerCallback = new TriggerCallback() {
        @Override
        public void onTriggerMessage(int code, String message) {
            heard.add("message " + code + " " + message);
        }

        @Override
        public void onTriggerError(int code, String message) {
            // Trigger errors record only the code, so tests compare whole lines such as "error 3"
            // without the message.
            heard.add("error " + code);
        }
    };

    @Before
    public void startAfresh() throws Exception {
        // sharedInstance() reads the INSTANCE field of the nested InstanceHolder class, so
        // replacing that field hands each test a new manager.
        Field manager = Class.forName(PromotionManager.class.getName() + "$InstanceHolder").getDeclaredField("INSTANCE");
        manager.setAccessible(true);
        manager.set(null, new PromotionManager());
        // getInstance returns the same object across tests, so its instance fields are emptied in
        // place rather than replaced.
        for (Object singleton : new Object[]{PromotionCache.getInstance(), MarketingManager.getInstance(),
                LayoutConfigurationManager.sharedInstance(), ActivityRunnableHolder.getInstance()}) {
            clear(singleton, singleton.getClass());
        }
        // A null owner means these classes' static fields are cleared instead of instance fields.
        clear(null, PromotionManager.class);
        clear(null, PionPRWebUIEventHandlerManager.class);
        server = new PromotionServer(PromotionServer.DEFAULT_PORT, Paths.get(PromotionServer.DEFAULT_DATA));
        server.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.linecorp.LGPJR");
        game = Robolectric.buildActivity(BrownStoriesMainActivity.class, launcher).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void clear(Object owner, Class<?> type) throws IllegalAccessException {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Visits static fields only when owner is null, and instance fields only otherwise.
            // Primitive and synthetic fields are skipped.
            if (Modifier.isStatic(modifiers) != (owner == null) || field.getType().isPrimitive() || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(owner);
            // Collections, maps and SparseArrays are emptied in place, which also works on final
            // fields. Any other non-final reference is set to null, and final references of other
            // types are left as they are.
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof SparseArray) {
                ((SparseArray<?>) value).clear();
            } else if (!Modifier.isFinal(modifiers)) {
                field.set(owner, null);
            }
        }
    }

    /** Runs the main thread until the condition holds; the module's requests run beside it. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives the condition a 10-second deadline, after which the assertion fails with "timed
        // out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs whatever the module's background work posted to the main looper, so callbacks
            // and screen starts happen during the wait. The 10 ms sleep then gives those
            // background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void waitToHear(String start) {
        waitFor(() -> heard.stream().anyMatch(line -> line.startsWith(start)));
    }

    protected static PromotionManager manager() {
        return PromotionManager.sharedInstance();
    }

    protected void initialize(String userKey) {
        // heard is cleared before the start and again after it, so the test sees only what
        // follows, and the start must have produced exactly one "initialized" line.
        heard.clear();
        manager().initialize(game, "LGPJR", "1.0", userKey, Promotion.Phase.REAL, initializeCallback);
        waitToHear("initialize");
        assertEquals(Collections.singletonList("initialized"), heard);
        heard.clear();
    }

    /** The promotion screen that the game was asked to open next, or null. */
    protected Intent nextScreen() {
        return shadowOf(game).getNextStartedActivity();
    }

    /**
     * Unity messages are read from the log lines with the tag "Unity".
     */
    protected static List<String> unityHeard() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
