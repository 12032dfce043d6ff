/*
 * Decides for each navigation, by URL scheme, whether the WebView loads the URL itself, hands it
 * to another app, or closes the hosting activity. It also shows the loading view when a page
 * starts and hides it when the page finishes, records through mIsFinished whether the last load
 * completed, and after each finished page runs the script set through setCallScript. The context
 * must be an Activity for the appconnect case, which casts it to call finish.
 */
package com.linecorp.projectr.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

public class WebViewNativeClient extends WebViewClient {

	private Context mContext = null;

	private final String LC_SCHEME 		= "lc://userinfo?";
	private final String WEB_CONNECT	= "NOTI_WEB_CONNECT_TO_APP";
	private String mScript				= null;
	public boolean mIsFinished			= false;
	private View mLoading;
	
	public WebViewNativeClient(Context context, View refreshBtn, View loading) {

		mContext = context;
		mLoading = loading;

	}
	
	// 페이지 로드 완료 후 loadUrl로 실행할 스크립트 설정
	public void setCallScript(String callScript) {

		mScript = callScript;

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Returning true for an empty URL makes the WebView do nothing with it.
		if (url == null || url.length() == 0) {
			return true;
		}

		String domain;
		String scheme;

		try {
			URI uri			= new URI(url);
			domain			= uri.getHost();
			scheme			= uri.getScheme();
		} catch (URISyntaxException e) {
			System.out.println("Domain parsing has failed. url = " + url);
			// An unparseable URL returns false, so the WebView loads it without this client's
			// handling.
			return false;
		} catch (Exception e) {
			System.out.println(e.toString());
			return false;				
		}

		/**
		 * scheme 체크를 통해서 본 URL이 연결할 Web인지 App으로 연결할 url인지 확인
		 * 1. http, https scheme을 가지고 있는 url은 webview로 로드한다.
		 *
		 * 2. line://, lineb:// 는 별도 처리하지 않는다.
		 *
		 * 3. lc://userinfo?
		 *  - 뒤에 붙은 url을 webview로 로드한다.
		 */

		if (scheme.equals("http") || scheme.equals("https")) {
			CookieManager.getInstance().setAcceptCookie(true);
            CookieSyncManager.getInstance().sync();

            view.loadUrl(url);
        }  else if (url.startsWith("line://") || url.startsWith("lineb://")) {

        } else if (url.startsWith(LC_SCHEME)) {
			String lcmUrl = url.substring(LC_SCHEME.length());
			String lcmDomain	= "";

			try {

				URI lcmUri 		= new URI(lcmUrl);
				lcmDomain		= lcmUri.getHost();
			} catch (Exception e) {
				// If the suffix does not parse, lcmDomain stays empty, and the cookie lookup and
				// print below still run before the load.
				System.out.println(e.toString());
			}

            CookieManager.getInstance().setAcceptCookie(true);
            CookieSyncManager.getInstance().sync();

			// The cookie is read only to print it; nothing here changes it.
			String cookieStr = CookieManager.getInstance().getCookie(lcmDomain);

			System.out.println(lcmDomain + " current cookie:" + cookieStr);

			view.loadUrl(lcmUrl);

		} else if (url.startsWith("intent:")) {

			try {
				// Parses an intent: URI, adds the BROWSABLE category and clears the component and
				// selector, so the target is resolved from the intent's action and data rather
				// than named directly; a parse or start failure is only printed.
				Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

				if (intent != null) {
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);
					mContext.startActivity(intent);
				} else {
					return false;
				}
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			
		} else if (scheme.equals("appconnect") && domain.equals("rangers")) {

			try {
				// The query is only printed; the hosting activity is then finished.
				URI kakaoUri = new URI(url);
				String query = kakaoUri.getQuery();
				
				System.out.println("webview query : " +query);
				((Activity)mContext).finish();
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			
		} else {

			// Any other scheme is opened in another app only if some activity resolves the
			// ACTION_VIEW intent; otherwise the URL is dropped.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));

			boolean isExist = mContext.getPackageManager().
					queryIntentActivities(intent, 0).size() > 0;

			if( isExist ) {
				mContext.startActivity(intent);
			}

		}

		// Returning true for every branch that reaches here stops the WebView's own loading; http
		// and https loads go through view.loadUrl above instead.
		return true;

	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		// isPageFinished reports false from here until onPageFinished sets the flag again.
		mIsFinished = false;
		mLoading.setVisibility(View.VISIBLE);
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		mIsFinished = true;
		mLoading.setVisibility(View.GONE);

		try {
			// Writes cookies set by the page through to storage after each load.
			CookieSyncManager.getInstance().sync();
		} catch (Exception ex) {
			System.out.println(ex.getMessage());
			ex.printStackTrace(System.err);
		}

		super.onPageFinished(view, url);

		if(mScript != null && mScript.length() != 0)
            view.loadUrl(mScript);

	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// An error sets the flag to false, which is what isPageFinished then reports.
		mIsFinished = false;
		super.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

		// SSL 오류 시 페이지 로드 중지
		handler.cancel();
	}
	
	public boolean isPageFinished() {
		return mIsFinished;
	}
}
