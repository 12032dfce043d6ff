/*
 * Opens the web page activity with a url, title, cookie and phase, and checks it through
 * Robolectric's WebView shadow. The title and cookie are applied. Taps on the Refresh and Close
 * words and the back key act on the page. The loading view follows the page and progress
 * callbacks, and the web client routes links by scheme to the same view, to another activity or to
 * closing the page.
 */
package com.linecorp.projectr.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.linecorp.projectr.HostUrl;
import com.linecorp.projectr.ScreenTaps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The last opened page; view() and webView() look up ids in it, so open must run first.
     */
    private WebViewActivity page;

    private WebViewActivity open(String url) {
        Intent intent = new Intent().setClassName("com.linecorp.LGPJR", WebViewActivity.class.getName())
                .putExtra(WebViewConstants.EXTRA_KEY_URL, url).putExtra(WebViewConstants.EXTRA_KEY_TITLE, "Notice")
                .putExtra(WebViewConstants.EXTRA_KEY_COOKIE, "session=abc").putExtra(WebViewConstants.EXTRA_KEY_PHASE, "REAL");
        // setup takes the activity through create, start and resume, so the url is already loaded
        // when this returns.
        page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        return page;
    }

    private View view(String name) {
        return page.findViewById(page.getResources().getIdentifier(name, "id", page.getPackageName()));
    }

    private WebView webView() {
        return (WebView) view("webview");
    }

    @Test
    public void aPageOpensWithItsTitleAndCookieAndItsButtonsWork() {
        open("http://localhost/real/notice");
        assertEquals("Notice", ((TextView) view("navi_title")).getText().toString());
        assertEquals("http://localhost/real/notice", shadowOf(webView()).getLastLoadedUrl());
        // The cookie is set on the phase's cookie url, not on the page url.
        assertEquals("session=abc", CookieManager.getInstance().getCookie(HostUrl.getCookieUrl("REAL")));

        // Taps the drawn word through real hit testing instead of calling the button's click
        // directly.
        ScreenTaps.tapOnWord(page, "Refresh");
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        shadowOf(webView()).setCanGoBack(true);
        // With history available, back goes back in the web view and keeps the page open; without
        // it, back finishes the page.
        page.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(webView()).setCanGoBack(false);
        page.onBackPressed();
        assertTrue(page.isFinishing());

        // The first page has finished, so a new one is opened and replaces page.
        open("http://localhost/real/notice");
        ScreenTaps.tapOnWord(page, "Close");
        assertTrue(page.isFinishing());
    }

    @Test
    public void theLoadingViewShowsWhileAPageLoads() {
        open("http://localhost/real/notice");
        View loading = view("loading_progress");
        // Calls the clients the activity installed directly, as the WebView would during a load.
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), "http://localhost/real/notice", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView()).getWebViewClient().onPageFinished(webView(), "http://localhost/real/notice");
        assertEquals(View.GONE, loading.getVisibility());
        // Progress below 100 shows the loading view again, and 100 hides it.
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 40);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 100);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void linksAreRoutedByScheme() {
        open("http://localhost/real/notice");
        WebViewNativeClient client = (WebViewNativeClient) shadowOf(webView()).getWebViewClient();
        // An https link is loaded into the same view and reported as handled.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "https://localhost/real/next"));
        assertEquals("https://localhost/real/next", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView(), "lc://userinfo?https://localhost/real/user"));
        assertEquals("https://localhost/real/user", shadowOf(webView()).getLastLoadedUrl());

        // An intent: link is parsed and started as a browsable view of its scheme and path.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "intent://event#Intent;scheme=lgpjr;package=com.linecorp.LGPJR;end"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals("lgpjr://event", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

        assertTrue(client.shouldOverrideUrlLoading(webView(), "market://details?id=game"));
        // With nothing to handle market links, the link is still reported handled but no activity
        // starts.
        assertNull("no app takes it here", shadowOf(page).getNextStartedActivity());
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "Store";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=game")), store);
        assertTrue(client.shouldOverrideUrlLoading(webView(), "market://details?id=game"));
        assertEquals("market://details?id=game", shadowOf(page).getNextStartedActivity().getDataString());

        // appconnect links close the page.
        assertTrue(client.shouldOverrideUrlLoading(webView(), "appconnect://rangers?result=ok"));
        assertTrue(page.isFinishing());
    }
}
