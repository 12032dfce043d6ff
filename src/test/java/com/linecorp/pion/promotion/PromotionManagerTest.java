/*
 * Robolectric tests of PromotionManager's public flow against the local PromotionServer:
 * initialize, triggerChannel, tracking tokens, tracking links and install referrers. Each test
 * starts from the fresh manager, server and main activity that PromotionTestSupport sets up. It
 * calls the manager directly or through PromotionBridge, then polls with waitFor until a callback
 * line lands in heard, a Unity log line appears, or the server's recorded request lines match.
 * Request lines are checked as a path, a space and the query, so prefixes such as
 * "/promotion/inspect " pick out one endpoint.
 */
package com.linecorp.pion.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.linecorp.LGPJR.ReferrerCatcher;
import com.linecorp.pion.promotion.callback.InitializeCallback;
import com.linecorp.pion.promotion.callback.PromotionCallbackError;
import com.linecorp.pion.promotion.database.DBManager;
import com.linecorp.pion.promotion.model.PromotionTrigger;
import com.linecorp.pion.promotion.model.Template;
import com.linecorp.pion.promotion.unity.PromotionBridge;
import com.linecorp.pion.promotion.util.PromotionCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PromotionManagerTest extends PromotionTestSupport {
    /**
     * True when any request line the server recorded starts with the prefix, such as a path
     * followed by a space.
     */
    private boolean serverReceived(String start) {
        return server.received().stream().anyMatch(line -> line.startsWith(start));
    }

    /**
     * Runs with a French (France) device configuration, so the country sent in the inspect request
     * can be checked against it.
     */
    @Test
    @Config(qualifiers = "fr-rFR")
    public void unityInitializesAndTriggersThroughTheBridge() {
        // Key 7 comes back inside the success message's JSON, and key 8 in the trigger answer
        // below, so each Unity answer names the call it belongs to.
        PromotionBridge.initialize("LGPJR", "1.0", "user1", "REAL", 7);
        waitFor(() -> unityHeard().contains("UnitySendMessage LineCorpPionPromotionUnitySDK.sendInitializeSuccessMessage({\"key\":7})"));
        assertTrue(PromotionManager.sharedInstance().isInitialized());

        // The server has no promotion for "login", so the answer is a trigger message with code 1,
        // not a trigger error.
        PromotionBridge.triggerChannel("login", "en", 8);
        waitFor(() -> unityHeard().contains("UnitySendMessage LineCorpPionPromotionUnitySDK.sendTriggerMessageMessage("
                + "{\"key\":8,\"code\":1,\"message\":\"Promotion not found for given trigger.\"})"));
        // the country is the device configuration's
        assertTrue(server.received().stream().anyMatch(line -> line.startsWith("/promotion/inspect ") && line.contains("country=FR")));
    }

    /**
     * Covers four failures in turn, each adding exactly one line to heard: an empty userKey, a
     * null phase, an appId the server rejects, and no server at all.
     */
    @Test
    public void initializeReportsEachKindOfFailure() {
        manager().initialize(game, "LGPJR", "1.0", "", Promotion.Phase.REAL, initializeCallback);
        // The invalid-parameter message ends with the name of the missing parameter in
        // parentheses, which is what the endsWith checks read.
        waitToHear("initialize error " + PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS.CODE);
        assertTrue(heard.get(0).endsWith("(userKey)"));
        // the error report reaches the log server even with no phase known yet
        manager().initialize(game, "LGPJR", "1.0", "user1", null, initializeCallback);
        // Waits for both the "/nelo" report and the second callback line, since the test needs
        // both before it goes on.
        waitFor(() -> serverReceived("/nelo ") && heard.size() == 2);
        assertTrue(heard.get(1).endsWith("(phase)"));

        manager().initialize(game, "unknown app", "1.0", "user1", Promotion.Phase.REAL, initializeCallback);
        waitFor(() -> heard.size() == 3);
        // Only the text before the first " S" is compared, which keeps the code and leaves out the
        // server's own message.
        assertEquals("initialize error " + PromotionCallbackError.STATUS_ERROR_SERVER_FAILED.CODE, heard.get(2).split(" S")[0]);

        // With the server stopped, the request fails at the connection, which gives the network
        // code instead of the server-failed code, and the manager stays uninitialized.
        server.stop();
        manager().initialize(game, "LGPJR", "1.0", "user1", Promotion.Phase.REAL, initializeCallback);
        waitFor(() -> heard.size() == 4);
        assertTrue(heard.get(3).startsWith("initialize error " + PromotionCallbackError.STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION.CODE));
        assertFalse(manager().isInitialized());
    }

    /**
     * Two starts back to back: heard must hold only the first callback's "initialized". The second
     * callback adds neither success nor error.
     */
    @Test
    public void aSecondInitializeWhileTheFirstRunsLeavesTheFirstCallerItsAnswer() {
        manager().initialize(game, "LGPJR", "1.0", "user1", Promotion.Phase.REAL, initializeCallback);
        manager().initialize(game, "LGPJR", "1.0", "user1", Promotion.Phase.REAL, new InitializeCallback() {
            public void onInitializeSuccess() {
                heard.add("second initialized");
            }

            public void onInitializeError(int code, String message) {
                heard.add("second error");
            }
        });
        // Waits on isInitialized rather than on heard, because the second callback is expected to
        // stay silent.
        waitFor(() -> manager().isInitialized());
        assertEquals(Collections.singletonList("initialized"), heard);
    }

    /**
     * The VIP selector's cached answer counts as fresh for 24 hours from its stored time. At 23
     * hours old, a start succeeds with the server stopped and leaves that time unchanged.
     */
    @Test
    public void theCachedVipAnswerServesForADayFromTheSelectorsLastAnswer() {
        initialize("user1");
        PromotionCache cache = PromotionCache.getInstance();
        long answered = System.currentTimeMillis() - 23 * 60 * 60 * 1000L;
        cache.setPromotionDomainTime(game, answered, Promotion.Phase.REAL);
        server.stop();
        initialize("user1");
        assertTrue(manager().isInitialized());
        assertEquals("a start on the cached answer keeps its day", answered, cache.getPromotionDomainTime(game, Promotion.Phase.REAL));

        // Moving the time back 2 more hours makes the answer 25 hours old, past the 24-hour limit.
        // The start must then ask the stopped server and fails with the network code.
        cache.setPromotionDomainTime(game, answered - 2 * 60 * 60 * 1000L, Promotion.Phase.REAL);
        manager().initialize(game, "LGPJR", "1.0", "user1", Promotion.Phase.REAL, initializeCallback);
        waitToHear("initialize error " + PromotionCallbackError.STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION.CODE);
    }

    /**
     * Stored webview rows survive a restart by the same user and app, but a start by another
     * userKey, or by another appId, removes them.
     */
    @Test
    public void anotherUserOrAppClearsTheStoredPromotions() throws Exception {
        initialize("user1");
        DBManager.getInstance().insertWebView(new PromotionTrigger("stage_clear", template("welcome_board"), 1L, true));
        initialize("user1");
        // getHide still true shows that the row inserted with hide set was kept across the same
        // user's restart.
        assertTrue(DBManager.getInstance().selectWebView("stage_clear", "welcome_board").getHide());
        initialize("user2");
        assertNull(DBManager.getInstance().selectWebView("stage_clear", "welcome_board"));

        DBManager.getInstance().insertWebView(new PromotionTrigger("stage_clear", template("welcome_board"), 1L, true));
        // Same user2 as before but appId LGPJR_GLOBAL. waitToHear("initialize") matches both
        // "initialized" and "initialize error", since both start with that word.
        manager().initialize(game, "LGPJR_GLOBAL", "1.0", "user2", Promotion.Phase.REAL, initializeCallback);
        waitToHear("initialize");
        assertNull(DBManager.getInstance().selectWebView("stage_clear", "welcome_board"));
    }

    /**
     * A template carrying only a promotion id, which is enough for the rows, since they are looked
     * up by trigger and promotion id.
     */
    private static Template template(String promotionId) {
        Template template = new Template();
        template.setPromotionId(promotionId);
        return template;
    }

    private Intent pending;

    /**
     * getNextStartedActivity removes the intent it returns, so the polled intent is kept in
     * pending for the assertion that follows the waitFor loop.
     */
    private Intent shadowNext() {
        pending = nextScreen();
        return pending;
    }

    @Test
    public void triggerRules() {
        // Triggering before initialize must produce no callback. initialize() then asserts that
        // heard is exactly ["initialized"], which proves it.
        manager().triggerChannel(game, "stage_clear", "en", triggerCallback);
        initialize("user1"); // and nothing was heard of the trigger before it

        // An empty language is rejected without a request, so the error is already in heard with
        // no waiting.
        manager().triggerChannel(game, "stage_clear", "", triggerCallback);
        assertEquals("error " + PromotionCallbackError.STATUS_ERROR_INVALID_PARAMETERS.CODE, heard.get(0));
        manager().triggerChannel(game, "no_such_trigger", "en", triggerCallback);
        waitFor(() -> heard.size() == 2);
        assertEquals("error " + PromotionCallbackError.STATUS_ERROR_TRIGGER_NOT_FOUND.CODE, heard.get(1));
        // a promotion of another channel than webview opens no screen
        manager().triggerChannel(game, "gacha", "en", triggerCallback);
        waitFor(() -> heard.size() == 3);
        // The gacha promotion is answered as code 0 with the dismissed message, and no screen is
        // started for it.
        assertEquals("message 0 Promotion webview dismissed.", heard.get(2));
        assertNull(nextScreen());

        // With the server stopped, the trigger request fails with the network code rather than
        // "trigger not found".
        server.stop();
        manager().triggerChannel(game, "stage_clear", "en", triggerCallback);
        waitFor(() -> heard.size() == 4);
        assertEquals("error " + PromotionCallbackError.STATUS_ERROR_UNAVAILABE_NETWORK_CONNECTION.CODE, heard.get(3));
    }

    /**
     * Both promotions of stage_clear are hidden as of now, so the first trigger finds nothing to
     * show and answers code 1. Moving event_poster's hide time back 24 hours puts it on the
     * previous calendar day, so the next trigger opens it while welcome_board stays hidden.
     */
    @Test
    public void aPromotionHiddenTodayShowsAgainOnALaterDay() throws Exception {
        initialize("user1");
        long now = System.currentTimeMillis();
        DBManager db = DBManager.getInstance();
        db.insertWebView(new PromotionTrigger("stage_clear", template("welcome_board"), now, true));
        db.insertWebView(new PromotionTrigger("stage_clear", template("event_poster"), now, true));
        manager().triggerChannel(game, "stage_clear", "en", triggerCallback);
        waitToHear("message 1");

        db.updateWebView(new PromotionTrigger("stage_clear", template("event_poster"), now - 24 * 60 * 60 * 1000L, true));
        manager().triggerChannel(game, "stage_clear", "en", triggerCallback);
        waitFor(() -> shadowNext() != null);
        assertEquals("event_poster", pending.getStringExtra("promotionId"));
    }

    /**
     * A token given through the bridge before initialize is held and sent once the manager starts,
     * as the first request the server sees. A token given after that goes out at once as the
     * second request.
     */
    @Test
    public void aTokenGivenBeforeInitializeIsSentOnceInitialized() {
        PromotionBridge.sendTrackingToken("early");
        initialize("user1");
        waitFor(() -> serverReceived("/promotion/token appId=LGPJR&userKey=user1&"));
        assertTrue(server.received().get(0).endsWith("token=early"));
        manager().sendTrackingToken(game, "later");
        waitFor(() -> server.received().size() == 2);
        assertTrue(server.received().get(1).endsWith("token=later"));
    }

    @Test
    public void aTrackingLinkIsAcknowledgedAndCarriedByTheNextTriggerOnce() {
        // The referrer broadcast carries the tracking link as its data Uri, with a trackingId and
        // a trackingLinkId.
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .setData(Uri.parse("lgpjr://open?trackingId=T1&trackingLinkId=L1"));
        new ReferrerCatcher().onReceive(game, broadcast);
        // After initialize, the ids are cached and an ack request carrying both is sent.
        initialize("user1");
        waitFor(() -> "T1".equals(PromotionCache.getInstance().getTrackingId()));
        assertTrue(server.received().stream().anyMatch(line -> line.endsWith("trackingId=T1&trackingLinkId=L1")));

        // Two login triggers in a row: only one inspect request carries the ids, so they ride
        // along with the next trigger once and are then dropped.
        manager().triggerChannel(game, "login", "en", triggerCallback);
        waitToHear("message 1");
        manager().triggerChannel(game, "login", "en", triggerCallback);
        waitFor(() -> heard.size() == 2);
        long carrying = server.received().stream().filter(line -> line.startsWith("/promotion/inspect ")
                && line.contains("trackingId=T1&trackingLinkId=L1")).count();
        assertEquals(1, carrying);
        // a link without tracking ids is not acknowledged
        PromotionBridge.sendTrackingDeeplink("lgpjr://open");
        manager().triggerChannel(game, "login", "en", triggerCallback);
        waitFor(() -> heard.size() == 3);
        // Still exactly one ack line, the one for T1, after the link without ids.
        assertEquals(1, server.received().stream().filter(line -> line.startsWith("/promotion/ack ")).count());
    }

    @Test
    public void theInstallReferrerOfTheFirstLaunchIsSentOnceInitialized() {
        PromotionCache cache = PromotionCache.getInstance();
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "trackingId=T9&trackingLinkId=L9");
        new ReferrerCatcher().onReceive(game, install);
        String deferred = cache.getDeferredDeeplink(game);
        assertTrue(deferred, deferred.startsWith("pionprm://tracking?trackingId=T9&trackingLinkId=L9&installReferrer="));
        new ReferrerCatcher().onReceive(game, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertEquals("a later broadcast is ignored", deferred, cache.getDeferredDeeplink(game));

        // After the first initialize the install request goes out and shouldSendInstallLog turns
        // false, so a second initialize sends no second install request.
        initialize("user1");
        waitFor(() -> serverReceived("/promotion/install "));
        waitFor(() -> !cache.shouldSendInstallLog(game));
        initialize("user1");
        assertEquals(1, server.received().stream().filter(line -> line.startsWith("/promotion/install ")).count());
    }

    @Test
    public void anInstallWithoutAReferrerGetsTheOrganicLink() {
        // With no referrer extra, the deferred link is marked organic=true, with an empty
        // trackingToken.
        new ReferrerCatcher().onReceive(game, new Intent("com.android.vending.INSTALL_REFERRER"));
        String deferred = PromotionCache.getInstance().getDeferredDeeplink(game);
        assertTrue(deferred, deferred.startsWith("pionprm://tracking?organic=true&trackingToken=&installReferrer="));
    }
}
