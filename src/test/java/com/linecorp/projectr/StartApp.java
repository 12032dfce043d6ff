package com.linecorp.projectr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.linecorp.pion.promotion.PromotionTestSupport;
import com.linecorp.pion.promotion.unity.PromotionBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app here, under Robolectric: the launcher starts the game's main activity while the
 * server stand-in runs, and this plays Unity's part: it initializes the promotion module, triggers a
 * promotion, and prints what Unity receives and which promotion screen opened. It asserts nothing.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends PromotionTestSupport {
    @Test
    public void start() {
        System.out.println("Started " + game.getComponentName().getClassName() + "; server stand-in at " + server.url());
        PromotionBridge.initialize("LGPJR", "1.0", "player-1", "REAL", 1);
        waitFor(() -> unityHeard().size() == 1);
        PromotionBridge.triggerChannel("stage_clear", "en", 2);
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        for (String message : unityHeard()) {
            System.out.println("Unity received: " + message);
        }
        Intent screen = shadowOf(game).getNextStartedActivity();
        System.out.println("Promotion screen opened: " + screen.getComponent().getClassName() + " for trigger "
                + screen.getStringExtra("trigger") + ", promotion " + screen.getStringExtra("promotionId")
                + ", frame " + screen.getStringExtra("frameType"));
    }
}
