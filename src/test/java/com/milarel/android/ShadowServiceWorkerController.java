package com.milarel.android;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: the WebView provider's service worker controller, which Robolectric lacks. It
 * keeps the settings and the client that the app hands it.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * One controller for the whole JVM, so settings and client carry over between tests.
     */
    static final Controller CONTROLLER = new Controller();

    @Implementation
    protected static ServiceWorkerController getInstance() { return CONTROLLER; }

    static final class Controller extends ServiceWorkerController {
        final Settings settings = new Settings();
        ServiceWorkerClient client;

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
        /**
         * Only the last client set is kept.
         */
        @Override public void setServiceWorkerClient(ServiceWorkerClient value) { client = value; }
    }

    static final class Settings extends ServiceWorkerWebSettings {
        int cacheMode;
        /**
         * Content and file access start allowed and network loads unblocked, so any other value
         * can only come from the app's setter calls.
         */
        boolean contentAccess = true, fileAccess = true, blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean flag) { blockNetworkLoads = flag; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
