/*
 * Stand-in for the Jockey H5 bridge library (not served): a small working replacement written from
 * the app's calls. A jockey:// URL that the page navigates to names an event (the URL's host) and
 * carries its payload as URL-encoded JSON (the query); the payload becomes nested
 * Map<Object, Object> / List values and the event's handlers run on the main thread, where the
 * WebView client is called. send() delivers a message to the page by loading
 * javascript:jockey.trigger("<type>", <JSON payload>).
 */
package com.jockeyjs;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JockeyImpl implements Jockey {
    private final Map<String, List<JockeyHandler>> handlers = new HashMap<String, List<JockeyHandler>>();
    private WebViewClient client = new WebViewClient();

    public static Jockey getDefault() {
        return new JockeyImpl();
    }

    @Override
    public void configure(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = client.shouldOverrideUrlLoading(view, url);
                if (url.startsWith("jockey://")) {
                    dispatch(url);
                    return true;
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                client.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                client.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                client.onLoadResource(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                client.onReceivedError(view, request, error);
            }
        });
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        this.client = client;
    }

    @Override
    public void on(String type, JockeyHandler handler) {
        if (!handlers.containsKey(type)) {
            handlers.put(type, new ArrayList<JockeyHandler>());
        }
        handlers.get(type).add(handler);
    }

    @Override
    public void send(String type, WebView webView) {
        send(type, webView, null);
    }

    @Override
    public void send(String type, WebView webView, Object payload) {
        Object json = payload == null ? JSONObject.NULL : JSONObject.wrap(payload);
        webView.loadUrl("javascript:jockey.trigger(" + JSONObject.quote(type) + ", " + json + ")");
    }

    private void dispatch(String url) {
        String rest = url.substring("jockey://".length());
        int query = rest.indexOf('?');
        String type = query < 0 ? rest : rest.substring(0, query);
        if (type.endsWith("/")) {
            type = type.substring(0, type.length() - 1);
        }
        Map<Object, Object> payload = new HashMap<Object, Object>();
        try {
            if (query >= 0 && query < rest.length() - 1) {
                payload = toMap(new JSONObject(URLDecoder.decode(rest.substring(query + 1), "utf-8")));
            }
        } catch (JSONException e) {
            return;
        } catch (UnsupportedEncodingException e) {
            return;
        }
        List<JockeyHandler> list = handlers.get(type);
        if (list != null) {
            for (JockeyHandler handler : list) {
                handler.doPerform(payload);
            }
        }
    }

    private static Map<Object, Object> toMap(JSONObject object) throws JSONException {
        Map<Object, Object> map = new HashMap<Object, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(object.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(toValue(((JSONArray) value).get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
