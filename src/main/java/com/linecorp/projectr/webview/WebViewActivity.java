/*
 * Hosts a full-screen web page whose URL, title, cookie and phase arrive as intent extras, with
 * close and refresh buttons and a loading bar. onCreate resolves the layout by name at runtime,
 * and init then seeds the cookie store, finds each view by name and attaches WebViewNativeClient
 * and WebViewChromeClient, which both toggle the same loading bar. onResume and onPause work as a
 * pair through mIsTimerPaused, so WebView timers are paused or resumed at most once per
 * transition. Back walks the page history before closing, and onDestroy tears the WebView down.
 */
package com.linecorp.projectr.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.linecorp.projectr.HostUrl;

public class WebViewActivity extends Activity implements View.OnClickListener {

	private ImageView mCloseBtn;
	private ImageView mRefreshBtn;

	private WebView mWebView;
	private TextView mTitle;

	private ProgressBar mLoading;

	private String mInitTitle;
	private String mWebPageUrl;
	private String mUUIDStr;
	private String mCookie;

	private Resources mResources;
	private String mPackageName;

	private String mPhaseStr;

	private final String WEBVIEW_CLOSED_MSG = "WebviewClosed";
    /**
     * Starts true so the first onResume after onCreate resumes timers; each resume or pause flips
     * it, so pauseTimers and resumeTimers are never called twice in a row.
     */
    private boolean mIsTimerPaused = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mResources = getResources();
		mPackageName = getPackageName();
		// CookieSyncManager.getInstance, used below, needs this first.
		CookieSyncManager.createInstance(this);

		try {
			// Layout and view ids are looked up by name, not through generated R constants;
			// getIdentifier returns 0 when no resource matches, and setContentView(0) then throws
			// into the catch below.
			int nLayoutId = mResources.getIdentifier("webview", "layout", mPackageName);
			setContentView(nLayoutId);

			init();
		} catch (Exception e) {
			// Any exception from the layout or from init ends the activity rather than leaving a
			// partly wired screen.
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
        try {
			// The catch keeps a failure here, such as a WebView that was never set up, from
			// crashing the lifecycle callback; the error is only printed.
			CookieSyncManager.getInstance().startSync();
			if (mIsTimerPaused) {
                mWebView.resumeTimers();
                mWebView.onResume();
                mIsTimerPaused=false;
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        }
		
	}

	@Override
	protected void onPause() {
		super.onPause();
        try {
			CookieSyncManager.getInstance().stopSync();
			if (!mIsTimerPaused) {
                mWebView.pauseTimers();
                mWebView.onPause();
                mIsTimerPaused=true;
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            ex.printStackTrace(System.err);
        }
		
	}

	private void init() {
		mWebPageUrl = getIntent().getStringExtra(WebViewConstants.EXTRA_KEY_URL);
		mInitTitle = getIntent().getStringExtra(WebViewConstants.EXTRA_KEY_TITLE);
		mCookie = getIntent().getStringExtra(WebViewConstants.EXTRA_KEY_COOKIE);
		mPhaseStr = getIntent().getStringExtra(WebViewConstants.EXTRA_KEY_PHASE);

        // Every stored cookie is removed before the passed-in cookie is set for the URL
        // HostUrl.getCookieUrl returns for the phase, so it is the only cookie present when the
        // page starts loading.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        cookieManager.setCookie (HostUrl.getCookieUrl(mPhaseStr), mCookie);
		// Writes the cookie store through before the first loadUrl below.
		CookieSyncManager.getInstance().sync();

		// A missing URL or title is only printed; setup and loading still go on with whatever
		// values came in.
		if (mWebPageUrl == null || mWebPageUrl.length() == 0 || mInitTitle == null || mInitTitle.length() == 0) {
			System.err.println("Parameter error");
		}

		// Each view id is found by the same name lookup as the layout, and onClick repeats that
		// lookup for the two buttons.
		mCloseBtn = findViewById(mResources.getIdentifier("navi_closed", "id", mPackageName));
		mCloseBtn.setOnClickListener(this);

		mRefreshBtn = findViewById(mResources.getIdentifier("navi_refresh", "id", mPackageName));
		mRefreshBtn.setOnClickListener(this);

		mLoading = findViewById(mResources.getIdentifier("loading_progress", "id", mPackageName));

		mTitle = findViewById(mResources.getIdentifier("navi_title", "id", mPackageName));

		mWebView = findViewById(mResources.getIdentifier("webview", "id", mPackageName));

		setWebviewOptionForLollipop(mWebView);

		mTitle.setText(mInitTitle);
		mWebView.loadUrl(mWebPageUrl);

		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setVerticalScrollBarEnabled(false);

		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		checkVersionAndSetWebviewOption();
		
		// Both clients get the refresh button and loading bar; the empty call script means
		// onPageFinished runs no script after a load.
		WebViewNativeClient viewClient = new WebViewNativeClient(WebViewActivity.this, mRefreshBtn, mLoading);
		viewClient.setCallScript("");
		mWebView.setWebViewClient(viewClient);
		mWebView.setWebChromeClient(new WebViewChromeClient(WebViewActivity.this, mRefreshBtn, mLoading));

		// Downloads are passed to whichever app handles ACTION_VIEW for the URL; the WebView does
		// not save the file itself.
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
			}
		});

	}

	@Override
	public void onClick(View v) {

		int nViewId = v.getId();

		if (nViewId == mResources.getIdentifier("navi_closed", "id", mPackageName)) {
			finish();
		} else if (nViewId == mResources.getIdentifier("navi_refresh", "id", mPackageName)) {
			if (mWebView != null) {
				mWebView.reload();
			}
		}

	}

	@Override
	public void onBackPressed() {

		if (mWebView != null) {
			if (mWebView.canGoBack()) {
				mWebView.goBack();
				return;
			} else {
				// With no history left, a blank page replaces the current one before the activity
				// finishes.
				mWebView.loadUrl("about:blank");
			}
		} 

		finish();
	}

	@Override
	protected void onDestroy() {

		if (mWebView != null) {
			// Nulling the field after destroy makes the null checks in onClick and onBackPressed
			// skip any later use.
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		}

		super.onDestroy();
	}

    @SuppressLint("NewApi")
    private void checkVersionAndSetWebviewOption() {
	}

	@SuppressLint("NewApi")
	private void setWebviewOptionForLollipop(WebView webview) {
	}

}
