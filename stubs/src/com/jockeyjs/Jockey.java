/*
 * Stand-in for the Jockey H5 bridge library (not served): a small working replacement written from
 * the app's calls. A page calls native code by navigating to jockey://<event>?<URL-encoded JSON>;
 * native code answers through javascript: URLs.
 */
package com.jockeyjs;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public interface Jockey {
    /** Takes over the WebView's client to catch jockey:// URLs. */
    void configure(WebView webView);

    /** The app's own client; every call is passed on to it. */
    void setWebViewClient(WebViewClient client);

    void on(String type, JockeyHandler handler);

    void send(String type, WebView webView);

    void send(String type, WebView webView, Object payload);
}
