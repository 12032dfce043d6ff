/*
 * Shows the given loading view while the WebView reports progress below 100 and hides it at 100,
 * for example VISIBLE at 40 and GONE at 100; the context and refresh button arguments are not
 * kept.
 */
package com.linecorp.projectr.webview;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class WebViewChromeClient extends WebChromeClient {

	private View mLoading;

	public WebViewChromeClient(Context context, View refreshBtn, View loading) {
		mLoading = loading;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		mLoading.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
	}

}
