/*
 * Robolectric tests of the PromotionWebView screen that a webview trigger opens. open()
 * initializes, triggers, waits for the started intent, and builds the screen from it through
 * show(), which keeps the controller and activity for later view lookups. Tests then click views,
 * call the WebView's client and chrome client directly, or post JSON through the page's JavaScript
 * interface. They check started intents, finishing, dialogs, stored rows and the lines in heard.
 */
package com.linecorp.pion.promotion.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.linecorp.pion.promotion.PromotionTestSupport;
import com.linecorp.pion.promotion.database.DBManager;
import com.linecorp.pion.promotion.ui.LandscapeCustomConstraintLayout;
import com.linecorp.pion.promotion.ui.LandscapeWebViewFrameLayout;
import com.linecorp.pion.promotion.ui.WebViewFrameLayout;
import com.linecorp.pion.promotion.unity.PromotionBridge;
import com.linecorp.projectr.ScreenTaps;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PromotionWebViewTest extends PromotionTestSupport {
    private ActivityController<PromotionWebView> controller;
    /**
     * Always the screen last built by show(); each show() replaces it, so view() searches only the
     * newest screen.
     */
    private PromotionWebView screen;

    private PromotionWebView open(String trigger, String language) {
        initialize("user1");
        manager().triggerChannel(game, trigger, language, triggerCallback);
        // peekNextStartedActivity leaves the intent in place, so nextScreen() can then take it and
        // show() can build the screen from it.
        waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        return show(nextScreen());
    }

    private PromotionWebView show(Intent intent) {
        controller = Robolectric.buildActivity(PromotionWebView.class, intent).setup();
        screen = controller.get();
        return screen;
    }

    private View view(String name) {
        // Ids are found by name in the screen's package. Tests read a null result as "this layout
        // has no such view".
        return screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
    }

    private WebView webView() {
        return (WebView) view("promotion_webview");
    }

    /** Lets the app open urls of the scheme, as an installed app would. */
    private void installAppFor(String url) {
        // Registers a resolvable activity for exactly this view intent, so the screen's package
        // manager reports an app that can open the URL.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.app";
        app.activityInfo.name = "Opener";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), app);
    }

    /** Posts a page message on a thread of its own, as the web view's JavaScript bridge does. */
    private void postMessage(String json) throws Exception {
        // Fetches the object the screen registered on its WebView under the name
        // "PIONPRM_ANDROID".
        PionPrmAndroidWebInterface page = (PionPrmAndroidWebInterface) shadowOf(webView()).getJavascriptInterface("PIONPRM_ANDROID");
        Throwable[] failure = new Throwable[1];
        // Any throwable from the bridge thread is caught and rethrown on the test thread after
        // join, since a throwable on another thread would not fail the test.
        Thread bridge = new Thread(() -> {
            try {
                page.postMessage(json);
            } catch (Throwable e) {
                failure[0] = e;
            }
        });
        bridge.start();
        bridge.join();
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // Runs the main-thread work the message posted, so its effects are visible to the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Native graphics measure real text, so the title's position, line count and ellipsis can be
     * checked.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTriggerShowsItsScreensOneAfterAnother() {
        // stage_clear opens two screens in turn: welcome_board as a board, then event_poster as a
        // poster.
        open("stage_clear", "en");
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) view("promotion_header_text");
        assertEquals("Spring festival: double gems for every stage you clear today", title.getText().toString());
        // a long title stays on one line between the two buttons and ends in an ellipsis
        assertTrue(title.getLeft() >= view("promotion_btn_back").getRight() && title.getRight() <= view("promotion_btn_close").getLeft());
        assertEquals(1, title.getLineCount());
        assertTrue(title.getLayout().getEllipsisCount(0) > 0);
        String page = shadowOf(webView()).getLastLoadedUrl();
        // The page is the server's webview path, with the trigger and promotion id in its query.
        assertTrue(page, page.startsWith(server.url() + "/promotion/webview?trigger=stage_clear&promotionId=welcome_board&"));
        assertTrue(webView().getSettings().getUserAgentString().endsWith(" PionPRM/1.4.16"));
        assertNull("a board has no footer", view("promotion_footer"));

        // Once the page can go back, the back button steps back in the page (one goBack) instead
        // of closing the screen.
        shadowOf(webView()).setCanGoBack(true);
        view("promotion_btn_back").performClick();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        ScreenTaps.tapOnWord(screen, "Close");
        assertTrue(screen.isFinishing());
        controller.destroy();

        // Closing the first screen started the second one. heard stays empty until the trigger's
        // last screen is closed and destroyed, and then holds one dismissed message with code 0.
        show(nextScreen());
        assertEquals("event_poster", screen.getIntent().getStringExtra("promotionId"));
        assertNull("a poster has no header", view("promotion_header"));
        assertTrue(heard.isEmpty());
        view("promotion_btn_close").performClick();
        controller.destroy();
        assertEquals("message 0 Promotion webview dismissed.", heard.get(0));
    }

    @Test
    public void theCheckboxHidesThePromotionForToday() throws Exception {
        open("daily_bonus", "en");
        // The checkbox both finishes the screen and marks daily_bonus/bonus_poster hidden, so the
        // next trigger the same day finds nothing to show and answers code 1.
        view("promotion_checkbox").performClick();
        assertTrue(screen.isFinishing());
        assertTrue(DBManager.getInstance().selectWebView("daily_bonus", "bonus_poster").getHide());
        controller.destroy();
        heard.clear();
        manager().triggerChannel(game, "daily_bonus", "en", triggerCallback);
        waitToHear("message 1");
    }

    @Test
    public void eachFrameTypeAndOrientationHasItsLayout() {
        // shop_open opens a landscape full board, which has both a header and a footer.
        open("shop_open", "en");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
        assertTrue(view("promotion_frame") instanceof LandscapeCustomConstraintLayout);
        assertTrue("full board", ((WebViewFrameLayout) view("promotion_webview_framelayout")).isFullBoard);
        assertTrue(view("promotion_footer") != null && view("promotion_header") != null);
        view("promotion_btn_close").performClick();
        controller.destroy();
        // a template without a frame type takes the board when it is a banner list
        show(nextScreen());
        assertEquals(null, screen.getIntent().getStringExtra("frameType"));
        assertTrue(view("promotion_header") != null && view("promotion_footer") == null);
        // so does an empty one; a frame without readable JSON leaves the title as it is
        Intent unframed = new Intent(screen.getIntent()).putExtra("frameType", "").putExtra("frameJson", "{");
        show(unframed);
        assertEquals("", ((TextView) view("promotion_header_text")).getText().toString());
        // With frameJson removed as well, the board layout still has its header and no footer.
        unframed.removeExtra("frameJson");
        show(unframed);
        assertTrue(view("promotion_header") != null && view("promotion_footer") == null);

        // full board set in code keeps the size it is given on a landscape frame too
        LandscapeWebViewFrameLayout frame = new LandscapeWebViewFrameLayout(screen);
        frame.isFullBoard = true;
        frame.addView(new View(screen), new ConstraintLayout.LayoutParams(-1, -1));
        // Measured at exactly 400 by 1000, the frame keeps the full 1000 height.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        assertEquals(1000, frame.getMeasuredHeight());
    }

    @Test
    public void thePageMessagesDoWhatTheirTypeSays() throws Exception {
        open("stage_clear", "en");
        installAppFor("market://details?id=game");
        postMessage("{\"type\":\"external-link\",\"url\":\"nope://x\",\"fallback\":\"market://details?id=game\",\"options\":{}}");
        assertEquals("market://details?id=game", shadowOf(screen).getNextStartedActivity().getDataString());
        // The screen finishes only once it is paused and resumed, as when the user comes back from
        // the opened app.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("closeCurrentWindow defaults to true", screen.isFinishing());

        // A fresh screen from a copy of the same intent, since the previous one is finishing.
        show(new Intent(screen.getIntent()));
        // open-window starts a derived screen with the given frame. Here options is a JSON string,
        // while the first message gave it as an object.
        postMessage("{\"type\":\"open-window\",\"url\":\"https://x/?templateId=t2\",\"frame\":\"POSTER\",\"options\":\"{}\"}");
        Intent derived = shadowOf(screen).getNextStartedActivity();
        assertTrue(derived.getBooleanExtra("isDerived", false));
        assertEquals("POSTER", derived.getStringExtra("frameType"));

        postMessage("{\"type\":\"show-event-dialog\",\"event\":\"E1\",\"message\":\"You won\"}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // An unknown type is only logged, and the screen stays open.
        postMessage("{\"type\":\"dance\"}");
        assertTrue(ShadowLog.getLogsForTag("PIONPRM_ANDROID").get(0).msg.contains("unknown type : dance"));
        assertFalse(screen.isFinishing());
        postMessage("{\"type\":\"close-window\"}");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pageLinksAreHandledByScheme() {
        open("stage_clear", "en");
        android.webkit.WebViewClient client = shadowOf(webView()).getWebViewClient();
        installAppFor("lgpjr://event");

        assertTrue(client.shouldOverrideUrlLoading(webView(), "line3rdp://applink?androidScheme=lgpjr%3A%2F%2Fevent&googleplayUrl=market%3A%2F%2Fx&closeCurrentWindow=false"));
        assertEquals("lgpjr://event", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView(), "line3rdp://link?url=https%3A%2F%2Fnews.test%2F"));
        assertEquals("https://news.test/", shadowOf(screen).getNextStartedActivity().getDataString());
        // A templatelink with channel webview starts a new screen carrying the given frameType.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "line3rdp://templatelink?channel=webview&templateId=t3&frameType=FULL_BOARD&frame=%7B%7D"));
        assertEquals("FULL_BOARD", shadowOf(screen).getNextStartedActivity().getStringExtra("frameType"));
        assertFalse("loads a web page itself", client.shouldOverrideUrlLoading(webView(), "https://news.test/more"));
        assertEquals("https://news.test/more", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView(), "tel:123"));
        assertNull("nothing opens tel: here", shadowOf(screen).getNextStartedActivity());
        // once the user has moved on in the page, its own links are still handled
        shadowOf(webView()).setCanGoBack(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(), "line3rdp://link?url=https%3A%2F%2Fnews.test%2F2"));
        assertEquals("https://news.test/2", shadowOf(screen).getNextStartedActivity().getDataString());
        // This uses the WebResourceRequest form of the callback. A templatelink with no channel is
        // not taken over and starts nothing.
        assertFalse("no channel, no new screen", client.shouldOverrideUrlLoading(webView(), request("line3rdp://templatelink?templateId=t4")));
        assertNull(shadowOf(screen).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView(), request("line3rdp://close")));
        assertTrue(screen.isFinishing());
    }

    private static android.webkit.WebResourceRequest request(final String url) {
        // The smallest request the newer callback needs: a main-frame GET made by a gesture, not a
        // redirect, with no headers.
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public java.util.Map<String, String> getRequestHeaders() {
                return java.util.Collections.emptyMap();
            }
        };
    }

    /** Shows its own dialogs for the page, as a game's handler class does. */
    public static class GameDialogs {
        static Dialog shown;

        public Dialog dialogAlert(Context context, String message, String code, JsResult result) {
            if ("EVT_PLAIN".equals(code)) {
                return null;
            }
            shown = new Dialog(context);
            return shown;
        }

        public Dialog dialogConfirm(Context context, String message, String code, JsResult result) {
            return null;
        }

        public Dialog dialogPrompt(Context context, String message, String code, JsPromptResult result) {
            return null;
        }
    }

    @Test
    public void pageDialogsComeFromTheRegisteredHandlerOrTheBuiltInOnes() throws Exception {
        // An unknown class name is refused with success false in the JSON answer, while
        // GameDialogs' name is accepted.
        assertFalse(new JSONObject(PromotionBridge.registerWebUIEventHandlerClass("no.such.Handler")).getBoolean("success"));
        assertTrue(new JSONObject(PromotionBridge.registerWebUIEventHandlerClass(GameDialogs.class.getName())).getBoolean("success"));
        // Opens in Korean, so the built-in dialogs below use Korean texts.
        open("stage_clear", "ko");
        android.webkit.WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();

        // The alert goes to GameDialogs, whose dialog is the latest shown.
        chrome.onJsAlert(webView(), "", "hello", null);
        assertSame(GameDialogs.shown, ShadowDialog.getLatestDialog());
        // the handler gives no confirm dialog, so the built-in one shows, in the cached language
        chrome.onJsConfirm(webView(), "", "sure?", null);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("확인", shadowOf(confirm).getTitle().toString());
        assertEquals("아니오", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        postMessage("{\"type\":\"show-event-dialog\",\"event\":\"EVT_GAME\",\"message\":\"game news\"}");
        assertSame(GameDialogs.shown, ShadowDialog.getLatestDialog());
        // the handler gives no dialog for this event, so the built-in one shows the message
        postMessage("{\"type\":\"show-event-dialog\",\"event\":\"EVT_PLAIN\",\"message\":\"plain news\"}");
        assertEquals("plain news", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void theUiConfigurationComesFromAFileAStringOrTheDefault() throws Exception {
        // A missing file fails with its name in the message, and malformed JSON fails. The file,
        // and then the string, are both accepted.
        JSONObject missing = new JSONObject(PromotionBridge.registerUIConfigurationFile("no_such_file.json"));
        assertFalse(missing.getBoolean("success"));
        assertTrue(missing.getString("message").contains("no_such_file.json"));
        assertFalse(new JSONObject(PromotionBridge.registerUIConfiguration("{\"BOARD\": [")).getBoolean("success"));
        assertTrue(new JSONObject(PromotionBridge.registerUIConfigurationFile("pion_promotion_layout.json")).getBoolean("success"));
        assertTrue(new JSONObject(PromotionBridge.registerUIConfiguration(
                "{\"BOARD\":{\"header\":{\"height\":60,\"backgroundColor\":\"#FF0000\"}}}")).getBoolean("success"));

        open("stage_clear", "en");
        View header = view("promotion_header");
        // The header takes the string's red background and its 60 dp height in pixels, for example
        // 90 at density 1.5.
        assertEquals(0xFFFF0000, ((ColorDrawable) header.getBackground()).getColor());
        assertEquals((int) (60 * screen.getResources().getDisplayMetrics().density), header.getLayoutParams().height);
    }
}
