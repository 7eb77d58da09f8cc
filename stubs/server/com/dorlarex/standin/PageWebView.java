/*
 * Part of the host for the start and the tests (Robolectric's WebView shows no page): a
 * "javascript:" URL runs in the page that is loaded, as on a device, so it leaves the WebView's
 * URL alone; every URL the app loads is kept, in order, for the start to print and tests to read.
 */
package com.dorlarex.standin;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    public final List<String> loaded = new ArrayList<String>();
    private String page;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        loaded.add(url);
        // A javascript: URL is only recorded and nothing runs, unlike a device's WebView, which
        // runs it in the loaded page.
        if (url.startsWith("javascript:")) {
            return;
        }
        page = url;
        super.loadUrl(url, headers);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        loaded.add(baseUrl);
        page = baseUrl;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected String getUrl() {
        return page;
    }

    /** The JavaScript calls the app made, newest last. */
    public List<String> scripts() {
        List<String> scripts = new ArrayList<String>();
        for (String url : loaded) {
            if (url.startsWith("javascript:")) {
                scripts.add(url);
            }
        }
        return scripts;
    }
}
