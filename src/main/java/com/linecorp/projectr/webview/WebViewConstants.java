/*
 * Intent extra keys shared by the code that launches WebViewActivity and by its init, which reads
 * the URL, title, cookie and phase keys.
 */
package com.linecorp.projectr.webview;

public class WebViewConstants {
    public static final String EXTRA_KEY_URL = "WEBVIEW_URL";
    public static final String EXTRA_KEY_TITLE = "WEBVIEW_TITLE";
    public static final String EXTRA_KEY_TYPE = "WEBVIEW_TYPE";
    public static final String EXTRA_KEY_UUID = "WEBVIEW_UUID";
    public static final String EXTRA_KEY_COOKIE = "WEBVIEW_COOKIE";
    public static final String EXTRA_KEY_PHASE = "WEBVIEW_PHASE";
}
