package com.milarel.android;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of the WebView: each page load runs the client's page-load callbacks as a
 * loaded page would, and messages posted to the page are kept with their target origin.
 */
@Implements(WebView.class)
public class ShadowHostWebView extends ShadowWebView {
    final List<WebMessage> posted = new ArrayList<>();
    final List<Uri> origins = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // Callbacks run synchronously, so the page counts as loaded as soon as loadUrl returns.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        // Both lists grow together: origins.get(i) is the target of posted.get(i).
        posted.add(message);
        origins.add(targetOrigin);
    }
}
