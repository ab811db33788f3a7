/*
 * Runs a web app in one main WebView inside a locked-down window, and keeps a dark curtain over it
 * until the page is committed, trusted, resumed, focused and free of pending dialogs or pickers.
 * OriginPolicy decides which navigations and resource loads go through. Camera, microphone,
 * location, file choice, JavaScript dialogs and new windows are gated on the same kind of state
 * checks and stamped with documentEpoch, which onPageStarted increments, so late answers for an
 * older page are denied. The native bridges share one host and are opened and closed together on
 * lifecycle, focus and page events. A message-port bridge runs one rate-limited proof generation
 * at a time on a worker thread.
 */
package com.milarel.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final boolean LABORATORY = false;
    private static final boolean SECURE_WINDOW = true;
    private static final int DARK = Color.rgb(7, 16, 23);
    /**
     * The LABORATORY flag is the constructor's only input, so how URLs are classified depends on
     * that flag and on OriginPolicy's own code.
     */
    private final OriginPolicy policy = new OriginPolicy(LABORATORY);

    private FrameLayout root;
    private WebView web;
    private LinearLayout curtain;
    private TextView status;
    private Button retry;
    /**
     * Set only in onPageCommitVisible, for a trusted page that has not failed. Page start,
     * openInitial, showError, render loss and call-capture termination all clear it, so the
     * curtain and bridges wait for the next commit.
     */
    private boolean ready;
    private boolean failed;
    private boolean resumed;
    private boolean destroyed;
    private boolean permissionDialog;
    private boolean permissionResultReady;
    /**
     * One counter supplies request codes for media permissions, location permissions and the image
     * picker. The first request gets 100 and the next gets 101, so results from different flows
     * cannot be mistaken for each other.
     */
    private int nextRequestCode = 100;
    private int mediaEpoch;
    private int mediaCode = -1;
    private PermissionRequest mediaRequest;
    /**
     * Entry URL whose fragment is waiting to be applied to the loaded page. deliverEntry consumes
     * it once the page is resumed, ready, focused and trusted. A new page load does not clear it.
     */
    private String pendingEntry;
    private boolean pendingContinuation;
    /**
     * elapsedRealtime deadline for an entry that came from install continuation. deliverEntry
     * drops such an entry once this time has passed, even if it was never delivered.
     */
    private long pendingContinuationDeadline;
    private ValueCallback<Uri[]> pickerCallback;
    private int pickerEpoch;
    private int pickerCode = -1;
    private Uri pickerResult;
    private boolean pickerOpen;
    private boolean pickerResultReady;
    private WebView pendingPopup;
    /**
     * Incremented in onPageStarted. Each deferred request records it and compares it again when
     * the answer arrives, so an answer meant for an earlier page is cancelled or denied instead of
     * reaching the new one.
     */
    private int documentEpoch;
    private GeolocationPermissions.Callback locationCallback;
    private String locationOrigin;
    private int locationEpoch;
    private int locationCode = -1;
    private boolean locationDialog;
    private boolean locationResultReady;
    private AlertDialog nativeDialog;
    private JsResult javascriptResult;
    private Runnable externalAction;
    private int dialogEpoch;
    private EditText promptInput;
    private GhostLaunchView launch;
    private GhostNativePushBridge nativePush;
    private GhostNativeUpdateBridge nativeUpdates;
    private GhostNativeShareBridge nativeShare;
    private GhostNativeNfcBridge nativeNfc;
    private GhostNativeInstallContinuationBridge nativeInstallContinuation;
    private GhostNativeOverlayBridge nativeOverlay;
    private GhostNativeGuardianBridge nativeGuardian;
    private GhostNativeCallBridge nativeCall;
    private GhostInstallContinuation installContinuation;
    private boolean installContinuationEligible;
    private boolean callPermissionDialog;
    /**
     * -10000 means no gesture. With uptime at 0, elapsed is 10000, which is above the 5000 ms
     * window, so recentUserGesture is false until the first tap or key release.
     */
    private long nativePushGestureAt = -10000L;
    private WebMessagePort[] proofPorts;
    private NativeRoomProof.Generation proofGeneration;
    private int proofBridgeGeneration;
    private final Handler proofHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread and a SynchronousQueue with AbortPolicy. While the thread is busy, a second
     * execute throws RejectedExecutionException instead of queuing, which handleNativeProofRequest
     * reports as "busy".
     */
    private final ThreadPoolExecutor proofWorker = new ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        new SynchronousQueue<>(),
        new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Times of the last three accepted proof requests, in elapsedRealtime milliseconds. A slot
     * holding 0 means unused, which is why stored times are clamped to at least 1.
     */
    private final long[] proofRequestTimes = new long[3];
    /**
     * Recent proof challenges, oldest first, capped at eight. A request reusing any of them is
     * refused as invalid.
     */
    private final ArrayDeque<String> proofChallenges = new ArrayDeque<>();
    private int proofRequestSlot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // O estado salvo nunca é restaurado.
        super.onCreate(null);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays. Disabling the
        // recents screenshot stops the task switcher from keeping an image of the chat.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setRecentsScreenshotEnabled(false);
        // Oculta janelas de overlay de outros aplicativos.
        getWindow().setHideOverlayWindows(true);
        // Remove a tela de splash imediatamente.
        getSplashScreen().setOnExitAnimationListener(view -> view.remove());
        getWindow().setStatusBarColor(DARK);
        getWindow().setNavigationBarColor(DARK);
        // Leaves this WebView's contents closed to remote debugging tools.
        WebView.setWebContentsDebuggingEnabled(false);

        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio != null) {
            // ALLOW_CAPTURE_BY_NONE stops other apps from recording this app's audio playback. The
            // service can be missing, hence the null check.
            audio.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_NONE);
        }

        root = new FrameLayout(this);
        root.setBackgroundColor(DARK);
        // With saving off and onSaveInstanceState empty, no view state survives recreation. Every
        // start goes through openInitial.
        root.setSaveEnabled(false);
        setImportantForAutofillOff(root);

        curtain = new LinearLayout(this);
        curtain.setOrientation(LinearLayout.VERTICAL);
        curtain.setGravity(Gravity.CENTER);
        curtain.setBackgroundColor(DARK);
        // A clickable, focusable curtain takes touches and key focus, so nothing reaches the
        // WebView underneath while it is visible.
        curtain.setClickable(true);
        curtain.setFocusable(true);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(20);
        status.setGravity(Gravity.CENTER);
        status.setText("Ghost Chat");
        curtain.addView(status);

        retry = new Button(this);
        retry.setText("Tentar novamente");
        retry.setVisibility(View.GONE);
        // Retry loads the home URL again. openInitial recreates the WebView first if the render
        // process was lost.
        retry.setOnClickListener(view -> openHome());
        curtain.addView(retry);

        root.addView(curtain, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        launch = new GhostLaunchView(this);
        // Added after the curtain, so the launch animation sits on top of it until finishLaunch
        // removes it.
        root.addView(launch, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Pads the root by the system window insets, so the WebView and curtain stay clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
            );
            return insets;
        });
        // Runs before any page loads, so service worker fetches pass through the same resource
        // filter from the first request.
        configureServiceWorkers();
        createWebView();
        createNativePushBridge();
        // Any of the three push-route intents counts as actionable. Invite and radio are tested
        // again below to pick which route consumes the intent.
        boolean actionableIntent = GhostInvitePushRoute.isInviteIntent(getIntent()) ||
            GhostRadioPushRoute.isRadioIntent(getIntent()) ||
            GhostPublicPushRoute.isPublicIntent(getIntent());
        // Checks radio first, then invite, then public, so an intent matching more than one route
        // is consumed by the earliest match only.
        String nativePushEntry = GhostRadioPushRoute.isRadioIntent(getIntent())
            ? GhostRadioPushRoute.consume(this, getIntent())
            : GhostInvitePushRoute.isInviteIntent(getIntent())
                ? GhostInvitePushRoute.consume(this, getIntent())
                : GhostPublicPushRoute.isPublicIntent(getIntent())
                    ? GhostPublicPushRoute.consume(this, getIntent())
                    : null;
        if (nativePushEntry != null) nativePush.publicAction(nativePushEntry);
        // A VIEW link is read only when no push intent is present. A push launch therefore starts
        // at the home URL.
        String externalEntry = actionableIntent ? null : consumeEntryIntent(getIntent());
        // Eligibility takes into account whether the launch already carries an action.
        // maybeContinueInstallation checks the flag later and consumes it once.
        installContinuationEligible = GhostInstallContinuation.eligible(this,
            actionableIntent || actionableEntry(externalEntry));
        installContinuation = new GhostInstallContinuation(new GhostInstallContinuation.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            // Continuation may run only after the launch animation is gone and while this window
            // is resumed, focused and not destroyed.
            @Override public boolean active() {
                return resumed && !destroyed && launch == null && hasWindowFocus();
            }
            // Turns a recovered invite into a home URL with an invite fragment. It keeps that URL
            // only if it is a valid entry and the deadline has not passed, then marks it as a
            // continuation so deliverEntry enforces the same deadline.
            @Override public void recovered(String invite, long deadline) {
                if (destroyed || SystemClock.elapsedRealtime() >= deadline) return;
                String entry = policy.home() + "#convite=" + invite;
                if (policy.isEntryUrl(entry)) {
                    pendingEntry = entry;
                    pendingContinuationDeadline = deadline;
                    pendingContinuation = true;
                    deliverEntry();
                }
            }
        });
        // A VIEW link that passed consumeEntryIntent replaces the home URL as the first page.
        // Otherwise home loads.
        openInitial(externalEntry == null ? policy.home() : externalEntry);
    }

    private void createNativePushBridge() {
        // One host object is shared by the push, update, share, NFC and guardian bridges. The
        // install-continuation, overlay and call hosts forward most methods to it, so all bridges
        // agree on what counts as an active document and a recent gesture.
        GhostNativePushBridge.Host pushHost = new GhostNativePushBridge.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public WebView web() { return web; }
            @Override public int documentEpoch() { return documentEpoch; }
            @Override public boolean activeDocument() {
                // A document is active only when nothing else is on screen or waiting for the
                // user. That means the curtain is gone, no permission, location or call dialog is
                // open, no picker is open and no native dialog is showing.
                return resumed && ready && !destroyed && !failed && launch == null &&
                    hasWindowFocus() && trustedCurrentDocument() &&
                    curtain != null && curtain.getVisibility() == View.GONE &&
                    !permissionDialog && !callPermissionDialog && !locationDialog &&
                    !pickerOpen && nativeDialog == null;
            }
            @Override public boolean recentUserGesture() {
                // Example: a tap released at uptime 20000 gives 3000 at 23000, which counts, and
                // 5001 at 25001, which does not. A negative elapsed is also refused.
                long elapsed = SystemClock.uptimeMillis() - nativePushGestureAt;
                return elapsed >= 0 && elapsed <= 5000;
            }
            // Resetting to -10000 makes recentUserGesture false until a new tap or key release is
            // recorded.
            @Override public void consumeUserGesture() { nativePushGestureAt = -10000L; }
        };
        nativePush = new GhostNativePushBridge(pushHost);
        nativeUpdates = new GhostNativeUpdateBridge(pushHost);
        nativeShare = new GhostNativeShareBridge(pushHost);
        nativeNfc = new GhostNativeNfcBridge(pushHost);
        nativeInstallContinuation = new GhostNativeInstallContinuationBridge(
            new GhostNativeInstallContinuationBridge.Host() {
                @Override public Activity activity() { return pushHost.activity(); }
                @Override public WebView web() { return pushHost.web(); }
                @Override public int documentEpoch() { return pushHost.documentEpoch(); }
                @Override public boolean activeDocument() { return pushHost.activeDocument(); }
                @Override public boolean recentUserGesture() { return pushHost.recentUserGesture(); }
                @Override public void consumeUserGesture() { pushHost.consumeUserGesture(); }
                // Support and running state come from the GhostInstallContinuation created in
                // onCreate. running and retry return false while it is still null.
                @Override public boolean supported() { return GhostInstallContinuation.supported(MainActivity.this); }
                @Override public boolean running() {
                    return installContinuation != null && installContinuation.running();
                }
                @Override public boolean retry() {
                    return installContinuation != null && installContinuation.retry();
                }
            }
        );
        nativeOverlay = new GhostNativeOverlayBridge(new GhostNativeOverlayBridge.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public WebView web() { return web; }
            @Override public int documentEpoch() { return documentEpoch; }
            @Override public boolean activeDocument() { return pushHost.activeDocument(); }
            @Override public boolean recentUserGesture() { return pushHost.recentUserGesture(); }
            @Override public void consumeUserGesture() { pushHost.consumeUserGesture(); }
            // Documento confiável mantido mesmo sem foco ou retomada.
            @Override public boolean retainedDocument() {
                return ready && !destroyed && !failed && launch == null &&
                    trustedCurrentDocument();
            }
        });
        nativeGuardian = new GhostNativeGuardianBridge(pushHost);
        nativeCall = new GhostNativeCallBridge(new GhostNativeCallBridge.Host() {
            @Override public Activity activity() { return pushHost.activity(); }
            @Override public WebView web() { return pushHost.web(); }
            @Override public int documentEpoch() { return pushHost.documentEpoch(); }
            @Override public boolean activeDocument() { return pushHost.activeDocument(); }
            @Override public boolean recentUserGesture() { return pushHost.recentUserGesture(); }
            @Override public void consumeUserGesture() { pushHost.consumeUserGesture(); }
            // Same test as the overlay host: a trusted, committed, non-failed page, without the
            // resume and focus requirements of activeDocument.
            @Override public boolean retainedDocument() {
                return ready && !destroyed && !failed && launch == null &&
                    trustedCurrentDocument();
            }
            // While the call bridge shows its permission dialog the curtain stays up. Clearing the
            // flag retries revealIfReady.
            @Override public void callPermissionDialog(boolean visible) {
                callPermissionDialog = visible;
                if (!visible) revealIfReady();
            }
            @Override public void terminateCaptureDocument(WebView target, int epoch) {
                terminateCallCaptureDocument(target, epoch);
            }
        });
    }

    private void terminateCallCaptureDocument(WebView target, int epoch) {
        // Ignores requests for a WebView or epoch that is no longer current, so a late call cannot
        // tear down a newer page.
        if (target == null || target != web || epoch != documentEpoch) return;
        // Encerra o documento em captura e fecha a Activity.
        ready = false;
        failed = true;
        pendingEntry = null;
        if (nativeCall != null) nativeCall.destroy();
        cancelMediaRequest();
        // web is nulled before the view is destroyed, so trustedCurrentDocument and every gate
        // that uses it fail from here on. Each teardown step is wrapped so one failure does not
        // skip the rest before finish.
        web = null;
        try { root.removeView(target); } catch (RuntimeException ignored) {}
        try { target.stopLoading(); } catch (RuntimeException ignored) {}
        try { target.destroy(); } catch (RuntimeException ignored) {}
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void trackNativePushGestures() {
        // Stores the uptime of each touch release as the user-gesture time. Returning false lets
        // the WebView still handle the event normally.
        web.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) nativePushGestureAt = SystemClock.uptimeMillis();
            return false;
        });
        web.setOnKeyListener((view, keyCode, event) -> {
            // Enter, D-pad center and space releases count as gestures too, so keyboard users can
            // trigger gesture-gated actions.
            if (event.getAction() == KeyEvent.ACTION_UP &&
                (keyCode == KeyEvent.KEYCODE_ENTER ||
                    keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                    keyCode == KeyEvent.KEYCODE_SPACE)) {
                nativePushGestureAt = SystemClock.uptimeMillis();
            }
            return false;
        });
    }

    private void configureServiceWorkers() {
        ServiceWorkerController controller = ServiceWorkerController.getInstance();
        controller.getServiceWorkerWebSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        controller.getServiceWorkerWebSettings().setAllowFileAccess(false);
        controller.getServiceWorkerWebSettings().setAllowContentAccess(false);
        controller.setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                // null lets the service worker fetch proceed. Anything OriginPolicy does not allow
                // gets the empty 403 response.
                return policy.isAllowedResource(request.getUrl().toString()) ? null : blockedResponse();
            }
        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        web = new WebView(this) {
            // Adds the no-personalized-learning flag to every editor the page opens, so the
            // keyboard is asked not to learn from typed text.
            @Override public InputConnection onCreateInputConnection(EditorInfo info) {
                InputConnection connection = super.onCreateInputConnection(info);
                info.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
                return connection;
            }
        };
        web.setBackgroundColor(DARK);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setSaveEnabled(false);
        web.setSaveFromParentEnabled(false);
        setImportantForAutofillOff(web);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // Appends a fixed app token and version to the platform's default user agent instead of
        // replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + " GhostChatAndroid/1.0 (+https://webapp.example/)");
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Multiple windows are on so that page popups arrive at onCreateWindow. Script-opened
        // windows without a gesture are already refused by
        // setJavaScriptCanOpenWindowsAutomatically(false).
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setGeolocationEnabled(true);
        settings.setSaveFormData(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // An empty listener means downloads started by the page go nowhere.
        web.setDownloadListener((url, userAgent, disposition, mimeType, length) -> {});
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Main-frame navigations go through rejectNavigation, where a gesture can offer an
                // external app. Subframe navigations are simply blocked unless the URL is trusted.
                return request.isForMainFrame() ? rejectNavigation(request.getUrl().toString(), request.hasGesture()) : !policy.isTrusted(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This older overload has no gesture information, so it passes false and can never
                // open the external-app dialog.
                return rejectNavigation(url, false);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Main-frame loads must be trusted. Subresources only need to be allowed
                // resources. A non-null response replaces the network load.
                boolean allowed = request.isForMainFrame() ? policy.isTrusted(request.getUrl().toString()) : policy.isAllowedResource(request.getUrl().toString());
                return allowed ? null : blockedResponse();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // If the call bridge claims this navigation, nothing below runs: the epoch is not
                // bumped and the bridges stay open.
                if (nativeCall != null && nativeCall.beforeNavigation(view)) return;
                documentEpoch++;
                if (nativePush != null) nativePush.close();
                if (nativeUpdates != null) nativeUpdates.close();
                if (nativeShare != null) nativeShare.close();
                if (nativeNfc != null) nativeNfc.close();
                if (nativeInstallContinuation != null) nativeInstallContinuation.close();
                if (nativeOverlay != null) nativeOverlay.close();
                if (nativeGuardian != null) nativeGuardian.close();
                // ready drops before anything else, so no reveal or request can pass while the new
                // page loads.
                ready = false;
                cancelSensitiveRequests();
                // An untrusted page that still got this far is stopped and replaced by the error
                // curtain, with failed set by showError.
                if (!policy.isTrusted(url)) {
                    view.stopLoading();
                    showError();
                    return;
                }
                failed = false;
                cover("Ghost Chat", false);
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Order matters. revealIfReady lowers the curtain, deliverEntry applies any
                // waiting fragment, and the bridges open last, once ready is true and the curtain
                // may be gone.
                if (!failed && policy.isTrusted(url)) {
                    ready = true;
                    revealIfReady();
                    deliverEntry();
                    openNativeProofBridge();
                    if (nativePush != null) nativePush.open();
                    if (nativeUpdates != null) nativeUpdates.open();
                    if (nativeShare != null) nativeShare.open();
                    if (nativeNfc != null) nativeNfc.open();
                    if (nativeInstallContinuation != null) nativeInstallContinuation.open();
                    if (nativeOverlay != null) nativeOverlay.open();
                    if (nativeGuardian != null) nativeGuardian.open();
                    if (nativeCall != null) nativeCall.open();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel refuses the load instead of proceeding past the certificate error.
                handler.cancel();
                showError();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // HTTP authentication challenges are always cancelled, so no credentials are ever
                // sent.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures show the error screen. Failed subresources leave the
                // page as it is.
                if (request.isForMainFrame()) showError();
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) showError();
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                ready = false;
                cancelSensitiveRequests();
                root.removeView(view);
                view.destroy();
                web = null;
                showError();
                return true;
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                return captureNewWindow(userGesture, resultMsg);
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                requestLocation(origin, callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                // The page withdrew its location prompt, so the pending callback is answered with
                // a denial and the curtain may come down.
                cancelLocation();
                revealIfReady();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return showJavascriptDialog(url, message, null, result, false);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return showJavascriptDialog(url, message, null, result, true);
            }

            @Override
            public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
                // A beforeunload prompt is confirmable, like confirm(). If it is not shown or not
                // confirmed, it is cancelled.
                return showJavascriptDialog(url, message, null, result, true);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String value, JsPromptResult result) {
                return showJavascriptDialog(url, message, value, result, true);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                requestMedia(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // Ignores cancellations for any request other than the one this activity holds.
                if (mediaRequest == request) {
                    clearMediaRequest();
                    revealIfReady();
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                return chooseSingleImage(callback, params);
            }

            // Returning true marks console messages as handled, so page logs are not written to
            // the system log.
            @Override public boolean onConsoleMessage(ConsoleMessage message) { return true; }
        });
        // Index 0 puts the WebView under the curtain and launch view, which were added earlier and
        // stay on top.
        root.addView(web, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        trackNativePushGestures();
    }

    private static WebResourceResponse blockedResponse() {
        // Empty 403 body with no-store caching, so blocked responses are not cached for later
        // loads.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Returns true to keep the WebView from loading the URL. One fixed URL is never loaded in-app
     * and can only be offered to another app after a gesture. Trusted URLs load normally. Any
     * other URL is blocked, and with a gesture an external link gets a confirmation dialog.
     */
    private boolean rejectNavigation(String url, boolean userGesture) {
        if ("https://messenger.example/android.html".equals(url)) {
            if (userGesture) confirmExternal(url);
            return true;
        }
        if (policy.isTrusted(url)) return false;
        if (userGesture && policy.isExternalLink(url)) confirmExternal(url);
        return true;
    }

    private boolean trustedCurrentDocument() {
        // Uses the WebView's current URL, so the check follows whatever page is loaded now rather
        // than what was first requested.
        return !destroyed && !failed && web != null && policy.isTrusted(web.getUrl());
    }

    private void openHome() {
        openInitial(policy.home());
    }

    private void openInitial(String url) {
        // A URL that is not a valid entry is ignored completely, with no error screen.
        if (!policy.isEntryUrl(url)) return;
        ready = false;
        cancelSensitiveRequests();
        // The WebView can be null after render loss or call termination. It is rebuilt before
        // loading.
        if (web == null) createWebView();
        failed = false;
        cover("Ghost Chat", false);
        web.loadUrl(url);
    }

    private void showError() {
        // failed stays true until the next trusted page start or openInitial. The launch view is
        // dropped at once so the error is not hidden behind it.
        failed = true;
        ready = false;
        finishLaunch();
        cancelSensitiveRequests();
        cover("Não foi possível abrir o Ghost Chat.", true);
    }

    private void cover(String text, boolean showRetry) {
        status.setText(text);
        retry.setVisibility(showRetry ? View.VISIBLE : View.GONE);
        curtain.setVisibility(View.VISIBLE);
        curtain.bringToFront();
        // The launch animation goes back above the curtain only while resumed, not failed and not
        // showing retry. The error curtain therefore always ends up on top.
        if (resumed && launch != null && !failed && !showRetry) launch.bringToFront();
    }

    private void revealIfReady() {
        // A failed page shows the retry curtain again once the window is resumed and focused.
        if (!destroyed && resumed && hasWindowFocus() && failed) {
            cover("Não foi possível abrir o Ghost Chat.", true);
            return;
        }
        // Nunca remova a proteção de sessão enquanto a animação inicial ainda estiver ativa.
        if (launch != null || !resumed || !ready || !hasWindowFocus() || permissionDialog ||
            callPermissionDialog || locationDialog || pickerOpen || nativeDialog != null ||
            !trustedCurrentDocument()) return;
        // The content is revealed only after every blocker above is clear. The bridges reopen one
        // message-loop turn later, and only if the same WebView and epoch are still current.
        curtain.setVisibility(View.GONE);
        web.requestFocus(View.FOCUS_DOWN);
        WebView target = web;
        int epoch = documentEpoch;
        target.post(() -> {
            if (target == web && epoch == documentEpoch && !destroyed) {
                openNativeProofBridge();
                if (nativeNfc != null) nativeNfc.open();
                if (nativeGuardian != null) nativeGuardian.open();
                if (nativeCall != null) nativeCall.open();
            }
        });
    }

    private void finishLaunch() {
        // The field is cleared before stop, so a second call finds null and skips stop and
        // removal. The bridge opens below then run with launch == null, which their gates require.
        GhostLaunchView launch = this.launch;
        this.launch = null;
        if (launch != null) {
            launch.stop();
            root.removeView(launch);
        }
        if (!destroyed) revealIfReady();
        if (!destroyed && nativePush != null) nativePush.open();
        if (!destroyed && nativeUpdates != null) nativeUpdates.open();
        if (!destroyed && nativeShare != null) nativeShare.open();
        if (!destroyed && nativeNfc != null) nativeNfc.open();
        if (!destroyed && nativeInstallContinuation != null) nativeInstallContinuation.open();
        if (!destroyed && nativeOverlay != null) nativeOverlay.open();
        if (!destroyed && nativeCall != null) nativeCall.open();
        maybeContinueInstallation();
    }

    private void maybeContinueInstallation() {
        // The flag is turned off before startAutomatic, so automatic continuation runs at most
        // once per activity, and only after launch, resume and focus.
        if (!installContinuationEligible || destroyed || launch != null ||
            !resumed || !hasWindowFocus() || installContinuation == null) return;
        installContinuationEligible = false;
        installContinuation.startAutomatic();
    }

    private void requestMedia(PermissionRequest request) {
        // Only one media request is held at a time. A new one first denies the previous.
        cancelMediaRequest();
        if (!resumed || !hasWindowFocus() || !trustedCurrentDocument() ||
            !policy.isTrusted(request.getOrigin().toString()) || pickerOpen ||
            locationCallback != null || nativeDialog != null) {
            request.deny();
            return;
        }
        boolean video = false, audio = false;
        for (String resource : request.getResources()) {
            video |= PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource);
            audio |= PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource);
        }
        // Camera plus microphone is granted only for a request of exactly those two resources that
        // the call bridge approves for this origin. Otherwise it is denied, without a runtime
        // permission prompt.
        if (video && audio) {
            // Vídeo e áudio juntos dependem da autorização da ponte de chamada.
            if (request.getResources().length == 2 && nativeCall != null &&
                nativeCall.permitCombinedCapture(request.getOrigin().toString())) {
                request.grant(new String[]{
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE,
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE
                });
            } else {
                request.deny();
            }
            return;
        }

        ArrayList<String> missing = new ArrayList<>();
        // Any resource other than camera or microphone denies the whole request. Duplicate
        // permissions are asked for only once.
        for (String resource : request.getResources()) {
            String permission = runtimePermission(resource);
            if (permission == null) {
                request.deny();
                return;
            }
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED && !missing.contains(permission)) {
                missing.add(permission);
            }
        }
        // An empty resource list skips the loop above and is denied here.
        if (request.getResources().length == 0) {
            request.deny();
            return;
        }
        mediaRequest = request;
        mediaEpoch = documentEpoch;
        // When every needed permission is already held, the request is answered at once without a
        // system dialog.
        if (missing.isEmpty()) {
            finishMediaRequest();
            return;
        }
        mediaCode = nextRequestCode++;
        // permissionDialog keeps the curtain up and blocks other prompts until
        // onRequestPermissionsResult or a cancellation clears it.
        permissionDialog = true;
        try {
            requestPermissions(missing.toArray(new String[0]), mediaCode);
        } catch (RuntimeException error) {
            // If requestPermissions throws, the request is denied and the curtain may lift.
            cancelMediaRequest();
            revealIfReady();
        }
    }

    private String runtimePermission(String resource) {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) return Manifest.permission.CAMERA;
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return Manifest.permission.RECORD_AUDIO;
        return null;
    }

    private void finishMediaRequest() {
        // A result that arrives while paused or unfocused is parked with permissionResultReady.
        // onResume or the next focus gain finishes it.
        PermissionRequest request = mediaRequest;
        if (request == null) return;
        if (!resumed || !hasWindowFocus()) {
            permissionResultReady = true;
            return;
        }
        // Only resources whose permission was actually granted are passed on. Example: video and
        // audio asked, only CAMERA granted, so only video capture is granted. A changed epoch or
        // untrusted page grants nothing.
        boolean active = mediaEpoch == documentEpoch && trustedCurrentDocument() && policy.isTrusted(request.getOrigin().toString());
        ArrayList<String> granted = new ArrayList<>();
        if (active) {
            for (String resource : request.getResources()) {
                String permission = runtimePermission(resource);
                if (permission != null && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) granted.add(resource);
            }
        }
        // State is cleared and the curtain re-checked before the page learns the answer, so the
        // grant arrives with content already visible.
        clearMediaRequest();
        revealIfReady();
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    private void clearMediaRequest() {
        mediaRequest = null;
        mediaCode = -1;
        permissionDialog = false;
        permissionResultReady = false;
    }

    private void cancelMediaRequest() {
        PermissionRequest request = mediaRequest;
        clearMediaRequest();
        if (request != null) request.deny();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Each bridge gets the result first and returns true if the code was its own. Only
        // unclaimed codes reach location or media.
        super.onRequestPermissionsResult(code, permissions, results);
        if (nativePush != null && nativePush.permissionResult(code, permissions, results)) return;
        if (nativeOverlay != null && nativeOverlay.permissionResult(code, permissions, results)) return;
        if (nativeCall != null && nativeCall.permissionResult(code, permissions, results)) return;
        if (code == locationCode && locationCallback != null) {
            locationDialog = false;
            finishLocation();
        } else if (code == mediaCode && mediaRequest != null) {
            permissionDialog = false;
            finishMediaRequest();
        }
    }

    private boolean chooseSingleImage(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        // Any earlier picker callback is answered with null first. Every return path below either
        // answers the callback or stores it, and true tells the WebView this activity owns it.
        cancelPicker();
        if (!resumed || !hasWindowFocus() || !trustedCurrentDocument() || mediaRequest != null ||
            locationCallback != null || nativeDialog != null ||
            params.getMode() != WebChromeClient.FileChooserParams.MODE_OPEN) {
            callback.onReceiveValue(null);
            return true;
        }
        boolean imageAccepted = false;
        for (String declaredType : params.getAcceptTypes()) {
            if (declaredType == null || declaredType.isEmpty()) continue;
            for (String mimeType : declaredType.split(",")) {
                String filter = mimeType.trim();
                if ("image/*".equals(filter) || allowedImageMime(filter)) imageAccepted = true;
                else {
                    callback.onReceiveValue(null);
                    return true;
                }
            }
        }
        if (!imageAccepted) {
            callback.onReceiveValue(null);
            return true;
        }
        pickerCallback = callback;
        pickerEpoch = documentEpoch;
        pickerCode = nextRequestCode++;
        pickerOpen = true;
        // The system document picker opens filtered to the same three image types, with multiple
        // selection off.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png", "image/webp"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, pickerCode);
        } catch (ActivityNotFoundException | SecurityException error) {
            // No picker app or a security error answers the page with null and may reveal the
            // content.
            cancelPicker();
            revealIfReady();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other codes, or for a picker already cancelled, are ignored.
        if (requestCode != pickerCode || pickerCallback == null) return;
        pickerOpen = false;
        Uri result = null;
        // More than one selected item is rejected. A single result must be a content URI from
        // another app's provider, whose resolved MIME type is one of the three allowed images.
        if (resultCode == RESULT_OK && data != null && (data.getClipData() == null || data.getClipData().getItemCount() <= 1)) {
            Uri candidate = data.getData();
            if (candidate != null && "content".equals(candidate.getScheme()) && candidate.getAuthority() != null &&
                !candidate.getAuthority().equals(getPackageName()) &&
                !candidate.getAuthority().startsWith(getPackageName() + ".")) {
                try {
                    if (allowedImageMime(getContentResolver().getType(candidate))) result = candidate;
                } catch (RuntimeException error) {
                    result = null;
                }
            }
        }
        // The result is stored rather than delivered, because the window may not have focus yet
        // when the picker returns.
        pickerResult = result;
        pickerResultReady = true;
        deliverPickerResult();
    }

    private boolean allowedImageMime(String mimeType) {
        return "image/jpeg".equals(mimeType) || "image/png".equals(mimeType) || "image/webp".equals(mimeType);
    }

    private void deliverPickerResult() {
        // Waits until the window is resumed, focused and holding a result. The onResume and focus
        // handlers call it again.
        if (!resumed || !hasWindowFocus() || !pickerResultReady || pickerCallback == null) return;
        ValueCallback<Uri[]> callback = pickerCallback;
        // A page that changed while the picker was open gets null instead of the chosen image.
        boolean active = pickerEpoch == documentEpoch && trustedCurrentDocument();
        Uri result = active ? pickerResult : null;
        clearPicker();
        revealIfReady();
        callback.onReceiveValue(result == null ? null : new Uri[]{result});
    }

    private void clearPicker() {
        pickerCallback = null;
        pickerResult = null;
        pickerCode = -1;
        pickerOpen = false;
        pickerResultReady = false;
    }

    private void cancelPicker() {
        // Clears state first, then answers null, so the callback is not answered twice.
        ValueCallback<Uri[]> callback = pickerCallback;
        clearPicker();
        if (callback != null) callback.onReceiveValue(null);
    }

    private boolean actionableEntry(String entry) {
        // An entry is actionable only when it passes isEntryUrl and has a non-empty fragment.
        if (entry == null || !policy.isEntryUrl(entry)) return false;
        String fragment = Uri.parse(entry).getEncodedFragment();
        return fragment != null && !fragment.isEmpty();
    }

    private String consumeEntryIntent(Intent source) {
        // Only VIEW intents carry entries. The intent is replaced by a plain MAIN one either way,
        // so later getIntent calls in this instance no longer see the link.
        String candidate = source != null && Intent.ACTION_VIEW.equals(source.getAction()) ? source.getDataString() : null;
        setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN));
        return policy.isEntryUrl(candidate) ? candidate : null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A push intent cancels install continuation and drops any continuation entry. Invite and
        // radio pushes also drop any other pending entry, while a public push keeps it.
        if (GhostPublicPushRoute.isPublicIntent(intent) || GhostInvitePushRoute.isInviteIntent(intent) ||
            GhostRadioPushRoute.isRadioIntent(intent)) {
            installContinuationEligible = false;
            if (installContinuation != null) installContinuation.cancel();
            if (pendingContinuation) pendingEntry = null;
            pendingContinuation = false;
            if (GhostInvitePushRoute.isInviteIntent(intent) || GhostRadioPushRoute.isRadioIntent(intent)) {
                pendingEntry = null;
            }
            String publicEntry = GhostRadioPushRoute.isRadioIntent(intent)
                ? GhostRadioPushRoute.consume(this, intent)
                : GhostInvitePushRoute.isInviteIntent(intent)
                    ? GhostInvitePushRoute.consume(this, intent)
                    : GhostPublicPushRoute.consume(this, intent);
            // The consumed push action goes to the push bridge, which is asked to open. Its own
            // gates decide when the action runs.
            if (publicEntry == null || nativePush == null) return;
            nativePush.publicAction(publicEntry);
            nativePush.open();
            return;
        }
        String entry = consumeEntryIntent(intent);
        // Uma entrada com ação cancela a continuação de instalação.
        if (actionableEntry(entry)) {
            installContinuationEligible = false;
            if (installContinuation != null) installContinuation.cancel();
            if (pendingContinuation) pendingEntry = null;
            pendingContinuation = false;
        } else if (entry != null && installContinuation != null && installContinuation.running()) {
            installContinuation.cancel();
        }
        // Links without a fragment are ignored, so the loaded page stays as it is. An empty
        // fragment passes here but is dropped by deliverEntry.
        if (entry == null || Uri.parse(entry).getEncodedFragment() == null) return;
        pendingEntry = entry;
        deliverEntry();
    }

    private void deliverEntry() {
        // An expired continuation entry is dropped before the readiness check, so it cannot be
        // delivered late.
        if (pendingContinuation && SystemClock.elapsedRealtime() >= pendingContinuationDeadline) {
            pendingEntry = null;
            pendingContinuation = false;
        }
        if (pendingEntry == null || !resumed || !ready || !hasWindowFocus() || !trustedCurrentDocument()) return;
        String entry = pendingEntry;
        pendingEntry = null;
        pendingContinuation = false;
        if (!policy.isEntryUrl(entry)) return;
        String fragment = Uri.parse(entry).getEncodedFragment();
        if (fragment == null || fragment.isEmpty()) return;
        cancelSensitiveRequests();
        // Only the fragment is applied, by setting location.hash, so the page is not reloaded. If
        // the hash is already equal, a hashchange event is dispatched instead so the page still
        // reacts. Example: fragment convite=x gives h = "#convite=x", quoted by JSONObject.quote.
        web.evaluateJavascript("(()=>{const h=" + JSONObject.quote("#" + fragment) + ";if(location.hash===h)dispatchEvent(new Event('hashchange'));else location.hash=h;})()", result -> {
            // The bridges reopen after the script runs, since cancelSensitiveRequests closed them
            // just before.
            openNativeProofBridge();
            if (nativeShare != null) nativeShare.open();
            if (nativeInstallContinuation != null) nativeInstallContinuation.open();
            if (nativeOverlay != null) nativeOverlay.open();
        });
    }

    private boolean captureNewWindow(boolean userGesture, Message resultMsg) {
        // Returning false refuses the window. Popups need a user gesture, a trusted current page,
        // no open dialog, picker or permission prompt, and a WebViewTransport to carry the new
        // view.
        if (!userGesture || !resumed || !hasWindowFocus() || !trustedCurrentDocument() ||
            nativeDialog != null || pickerOpen || permissionDialog || locationDialog ||
            !(resultMsg.obj instanceof WebView.WebViewTransport)) return false;
        closePopup();
        int epoch = documentEpoch;
        // The popup WebView is never shown. It has no JavaScript, storage or network, and exists
        // only to catch the first URL the opener sends it.
        WebView target = new WebView(this);
        pendingPopup = target;
        target.setSaveEnabled(false);
        target.setSaveFromParentEnabled(false);
        WebSettings settings = target.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setGeolocationEnabled(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        target.setWebViewClient(new WebViewClient() {
            private boolean capture(String url) {
                // about:blank loads normally so the popup can start. Any later URL is captured.
                if ("about:blank".equals(url)) return false;
                // A popup that is no longer pending blocks everything and does nothing else.
                if (pendingPopup != target) return true;
                target.stopLoading();
                // Routing runs in a later main-thread turn, outside this WebView callback, and
                // first checks again that this popup is still pending. External links go to the
                // confirmation dialog and entry URLs to deliverEntry.
                root.post(() -> {
                    if (pendingPopup != target) return;
                    closePopup();
                    if (epoch != documentEpoch || !resumed || !hasWindowFocus() || !trustedCurrentDocument()) return;
                    if (policy.isExternalLink(url)) confirmExternal(url);
                    else if (policy.isEntryUrl(url)) {
                        pendingEntry = url;
                        deliverEntry();
                    }
                });
                return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return capture(request.getUrl().toString());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return capture(url); }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { capture(url); }
            // Every request from the popup gets the 403 response, so nothing it asks for is
            // fetched.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return blockedResponse(); }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); }
        });
        target.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public boolean onConsoleMessage(ConsoleMessage message) { return true; }
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, Message result) { return false; }
        });
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(target);
        resultMsg.sendToTarget();
        // Descarta o popup se nenhuma navegação for capturada em 4 s.
        root.postDelayed(() -> { if (pendingPopup == target) closePopup(); }, 4000);
        return true;
    }

    private void closePopup() {
        WebView popup = pendingPopup;
        // The field is cleared before destroy, so capture callbacks still running for this popup
        // see that it is stale.
        pendingPopup = null;
        if (popup != null) {
            popup.stopLoading();
            popup.destroy();
        }
    }

    private void confirmExternal(String url) {
        if (!policy.isExternalLink(url) || !resumed || !hasWindowFocus() ||
            !trustedCurrentDocument() || nativeDialog != null || pickerOpen ||
            permissionDialog || locationDialog) return;
        // tel links name the dialer in the message. Other links show their host.
        String host = url.startsWith("tel:") ? "discador" : Uri.parse(url).getHost();
        dialogEpoch = documentEpoch;
        // The launch is stored instead of run. finishDialog calls it only after a positive answer
        // while the same trusted page is still current.
        externalAction = () -> {
            Intent intent = new Intent(url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(url));
            if (!url.startsWith("tel:")) intent.addCategory(Intent.CATEGORY_BROWSABLE);
            try { startActivity(intent); } catch (ActivityNotFoundException | SecurityException error) {}
        };
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle("Abrir outro aplicativo?")
            .setMessage("O link será entregue a " + host + ". A proteção de tela do Ghost Chat não se aplica a outros aplicativos.")
            .setPositiveButton("Abrir", (value, which) -> finishDialog(true))
            .setNegativeButton("Cancelar", (value, which) -> finishDialog(false))
            .create();
        showSecureDialog(dialog);
    }

    private boolean showJavascriptDialog(String url, String body, String promptValue, JsResult result, boolean cancelable) {
        // A dialog that cannot be shown is cancelled, and true is still returned, so the WebView
        // never shows its own dialog.
        if (!resumed || !hasWindowFocus() || !trustedCurrentDocument() || !policy.isTrusted(url) ||
            nativeDialog != null || pickerOpen || permissionDialog || locationDialog) {
            result.cancel();
            return true;
        }
        javascriptResult = result;
        dialogEpoch = documentEpoch;
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setTitle("Ghost Chat")
            .setMessage(body)
            .setPositiveButton("OK", (value, which) -> finishDialog(true));
        if (cancelable) builder.setNegativeButton("Cancelar", (value, which) -> finishDialog(false));
        // Prompts get an input field with saving, autofill and keyboard learning off, filled with
        // the page's default value.
        if (result instanceof JsPromptResult) {
            promptInput = new EditText(this);
            promptInput.setSaveEnabled(false);
            promptInput.setSaveFromParentEnabled(false);
            setImportantForAutofillOff(promptInput);
            promptInput.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            promptInput.setText(promptValue == null ? "" : promptValue);
            builder.setView(promptInput);
        }
        showSecureDialog(builder.create());
        return true;
    }

    private void showSecureDialog(AlertDialog dialog) {
        nativeDialog = dialog;
        // A dialog has its own window, so secure and overlay-hiding flags are set on it again.
        // Back or outside-touch cancel is treated as a negative answer.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setHideOverlayWindows(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.black);
        dialog.setOnCancelListener(value -> finishDialog(false));
        dialog.show();
    }

    private void finishDialog(boolean positive) {
        AlertDialog dialog = nativeDialog;
        JsResult result = javascriptResult;
        Runnable external = externalAction;
        EditText prompt = promptInput;
        // Everything is read and cleared before dismiss, so a second call, such as from
        // cancelSensitiveRequests with no dialog showing, does nothing.
        String value = prompt == null ? "" : prompt.getText().toString();
        // Focus is not part of the test, since the dialog's own window has focus while it shows. A
        // changed epoch, pause or untrusted page turns even OK into a cancel.
        boolean valid = positive && dialogEpoch == documentEpoch && resumed && trustedCurrentDocument();
        nativeDialog = null;
        javascriptResult = null;
        externalAction = null;
        promptInput = null;
        if (dialog != null) dialog.dismiss();
        if (result != null) {
            if (!valid) result.cancel();
            else if (result instanceof JsPromptResult) ((JsPromptResult) result).confirm(value);
            else result.confirm();
        }
        if (valid && external != null) external.run();
        // The curtain is re-checked only when a dialog was actually closed here.
        if (dialog != null) revealIfReady();
    }

    private void requestLocation(String origin, GeolocationPermissions.Callback callback) {
        // Any previous location request is denied before a new one is considered.
        cancelLocation();
        if (!resumed || !hasWindowFocus() || !trustedCurrentDocument() ||
            !policy.isTrusted(origin) || mediaRequest != null || pickerOpen || nativeDialog != null) {
            callback.invoke(origin, false, false);
            return;
        }
        locationCallback = callback;
        locationOrigin = origin;
        locationEpoch = documentEpoch;
        // Only coarse location is checked and requested. Once it is held, the answer is given
        // without a system prompt.
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            finishLocation();
            return;
        }
        locationCode = nextRequestCode++;
        locationDialog = true;
        try {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, locationCode);
        } catch (RuntimeException error) {
            cancelLocation();
            revealIfReady();
        }
    }

    private void finishLocation() {
        if (locationCallback == null) return;
        // Like media, a result arriving while paused or unfocused is parked in locationResultReady
        // for onResume or focus gain.
        if (!resumed || !hasWindowFocus()) {
            locationResultReady = true;
            return;
        }
        GeolocationPermissions.Callback callback = locationCallback;
        String origin = locationOrigin;
        boolean allowed = locationEpoch == documentEpoch && trustedCurrentDocument() &&
            policy.isTrusted(origin) &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        clearLocation();
        revealIfReady();
        // The final false means the WebView is not asked to remember the decision, so each page
        // request is checked again.
        callback.invoke(origin, allowed, false);
    }

    private void clearLocation() {
        locationCallback = null;
        locationOrigin = null;
        locationCode = -1;
        locationDialog = false;
        locationResultReady = false;
    }

    private void cancelLocation() {
        // The origin is captured before clearing, so the denial names the origin that asked.
        GeolocationPermissions.Callback callback = locationCallback;
        String origin = locationOrigin;
        clearLocation();
        if (callback != null) callback.invoke(origin, false, false);
    }

    private Uri nativeProofOrigin() {
        // Target origin for postWebMessage. The port is delivered only if the page is at this
        // origin.
        return Uri.parse("https://messenger.example");
    }

    private boolean activeProofDocument(int epoch, int generation, WebMessagePort port) {
        // The port must be the one kept in proofPorts, and both the epoch and the bridge
        // generation must match. Any close or new page invalidates queued callbacks.
        return epoch == documentEpoch && generation == proofBridgeGeneration && proofPorts != null &&
            proofPorts[0] == port && resumed && ready && hasWindowFocus() && trustedCurrentDocument();
    }

    private void openNativeProofBridge() {
        // Only one channel is open at a time. The many callers (commit, reveal, resume, focus,
        // entry delivery) can call it freely, because an existing channel makes this return at
        // once.
        if (proofPorts != null || launch != null || !resumed || !ready || !hasWindowFocus() ||
            !trustedCurrentDocument()) return;
        int epoch = documentEpoch;
        // Each open gets a new generation. Callbacks from earlier channels then fail
        // activeProofDocument.
        int generation = ++proofBridgeGeneration;
        WebMessagePort[] ports;
        try { ports = web.createWebMessageChannel(); }
        catch (RuntimeException error) { closeNativeProofBridge(); return; }
        if (ports == null || ports.length != 2) return;
        proofPorts = ports;
        try {
            // ports[0] stays here and receives messages on the main looper. ports[1] is handed to
            // the page inside the hello message.
            ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override public void onMessage(WebMessagePort port, WebMessage message) {
                    if (activeProofDocument(epoch, generation, port)) {
                        handleNativeProofRequest(port, message, epoch, generation);
                    }
                }
            }, proofHandler);
            web.postWebMessage(new WebMessage(
                "{\"type\":\"ghost_native_bridge\",\"version\":1}",
                new WebMessagePort[]{ports[1]}
            ), nativeProofOrigin());
        } catch (RuntimeException error) { closeNativeProofBridge(); }
    }

    private void handleNativeProofRequest(WebMessagePort port, WebMessage message,
                                          int epoch, int generation) {
        // Each request passes these checks in turn: no transferred ports, no proof already
        // running, the rate limit, a parsable request and a challenge not seen among the last
        // eight. Each failure sends one error result and stops.
        if (!activeProofDocument(epoch, generation, port)) return;
        String raw = message == null ? null : message.getData();
        // The request id is taken before parsing, so even malformed messages get an error answer
        // carrying their id.
        String requestId = NativeRoomProof.requestIdForError(raw);
        WebMessagePort[] sentPorts = message == null ? null : message.getPorts();
        if (sentPorts != null && sentPorts.length > 0) {
            // Ports sent by the page are closed rather than used, and the request is refused.
            for (WebMessagePort sent : sentPorts) {
                try { sent.close(); } catch (RuntimeException ignored) {}
            }
            sendNativeProofResult(port, epoch, generation, requestId, null, "invalid_request");
            return;
        }
        if (proofGeneration != null || proofWorker.getActiveCount() > 0) {
            sendNativeProofResult(port, epoch, generation, requestId, null, "busy");
            return;
        }
        long now = SystemClock.elapsedRealtime();
        int recent = 0;
        // A request counts when its stamp is under 60000 ms old. Example: accepted at 0, 10 and 20
        // s, a fourth at 30 s sees three and is rate limited, but at 61 s the first stamp is 61000
        // old, so only two count.
        for (long requestTime : proofRequestTimes) {
            if (requestTime > 0 && now - requestTime < 60000L) recent += 1;
        }
        if (recent >= proofRequestTimes.length) {
            sendNativeProofResult(port, epoch, generation, requestId, null, "rate_limited");
            return;
        }
        // The slot is stamped before parsing, so malformed requests also use up the rate limit.
        proofRequestTimes[proofRequestSlot] = Math.max(1L, now);
        // The slots form a ring over the three stamps, so each accepted request overwrites the
        // oldest one. For example, slot 2 becomes (2 + 1) % 3 = 0.
        proofRequestSlot = (proofRequestSlot + 1) % proofRequestTimes.length;
        NativeRoomProof.Request request;
        try { request = NativeRoomProof.parseRequest(raw); }
        catch (NativeRoomProof.Failure error) {
            sendNativeProofResult(port, epoch, generation, requestId, null, error.code);
            return;
        }
        if (proofChallenges.contains(request.challenge)) {
            sendNativeProofResult(port, epoch, generation, request.requestId, null,
                "invalid_request");
            return;
        }
        proofChallenges.addLast(request.challenge);
        while (proofChallenges.size() > 8) proofChallenges.removeFirst();
        NativeRoomProof.Generation job = new NativeRoomProof.Generation(request);
        // Um identificador por requisição evita remover outro watchdog após um cancelamento tardio.
        Runnable watchdog = () -> job.cancel();
        // proofGeneration marks the job as running, so a second request gets "busy" until the
        // main-thread completion clears it.
        proofGeneration = job;
        try {
            proofWorker.execute(() -> {
                JSONObject proof = null;
                String code = "proof_failed";
                try {
                    // Runs off the main thread. Any failure is turned into a code, so the
                    // completion below always runs and the busy state is released.
                    proof = job.generate();
                    code = null;
                } catch (NativeRoomProof.Failure error) {
                    code = error.code;
                } catch (RuntimeException error) {
                    code = "proof_failed";
                }
                JSONObject finishedProof = proof;
                String finishedCode = code;
                proofHandler.post(() -> {
                    // Back on the main thread, the job is marked finished whether or not the page
                    // is still current. The result is sent only to a still-active port, and only
                    // if the request deadline has not passed.
                    proofHandler.removeCallbacks(watchdog);
                    if (proofGeneration == job) proofGeneration = null;
                    if (!activeProofDocument(epoch, generation, port)) return;
                    try { request.checkDeadline(); }
                    catch (NativeRoomProof.Failure error) {
                        sendNativeProofResult(port, epoch, generation, request.requestId,
                            null, error.code);
                        return;
                    }
                    sendNativeProofResult(port, epoch, generation, request.requestId,
                        finishedProof, finishedCode);
                });
            });
            // Cancels the job if it runs past the time the request allows. The same handler
            // removes it when the job completes.
            proofHandler.postDelayed(watchdog, request.remainingMillis());
        } catch (RejectedExecutionException error) {
            // The worker refused the job, so the busy mark is cleared and the job cancelled at
            // once.
            proofGeneration = null;
            job.cancel();
            sendNativeProofResult(port, epoch, generation, request.requestId, null, "busy");
        }
    }

    private void sendNativeProofResult(WebMessagePort port, int epoch, int generation,
                                       String requestId, JSONObject proof, String code) {
        // The result contains either an error code or the proof, never both. Stale ports are
        // skipped, and any exception while building or posting closes the whole bridge.
        if (!activeProofDocument(epoch, generation, port)) return;
        try {
            JSONObject response = new JSONObject();
            response.put("type", "ghost_native_proof_result");
            response.put("version", 1);
            response.put("requestId", requestId);
            // A missing proof with no code becomes proof_failed, so the page always gets an error
            // code when no proof is present.
            if (proof == null || code != null) {
                response.put("error", new JSONObject().put("code",
                    code == null ? "proof_failed" : code));
            } else {
                response.put("proof", proof);
            }
            port.postMessage(new WebMessage(response.toString()));
        } catch (Exception error) { closeNativeProofBridge(); }
    }

    private void closeNativeProofBridge() {
        // The generation bump comes first, so callbacks already queued for the old ports fail
        // activeProofDocument. Then the running job is cancelled and both ends of the channel are
        // closed.
        proofBridgeGeneration += 1;
        NativeRoomProof.Generation active = proofGeneration;
        if (active != null) active.cancel();
        WebMessagePort[] ports = proofPorts;
        proofPorts = null;
        if (ports != null) {
            for (WebMessagePort port : ports) {
                try { port.close(); } catch (RuntimeException ignored) {}
            }
        }
    }

    private void cancelSensitiveRequests() {
        // Called on page start, new loads, errors, entry delivery and destroy. Every pending
        // request is answered negatively, and bridges tied to the current page are closed.
        if (nativeCall != null) nativeCall.invalidate("cancelled");
        if (nativeOverlay != null) nativeOverlay.close();
        if (nativeGuardian != null) nativeGuardian.close();
        if (nativeShare != null) nativeShare.close();
        if (nativeNfc != null) nativeNfc.close();
        if (nativeInstallContinuation != null) nativeInstallContinuation.close();
        GhostOverlayService.clearSignalIfRunning();
        closeNativeProofBridge();
        cancelMediaRequest();
        cancelPicker();
        cancelLocation();
        finishDialog(false);
        closePopup();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Tells the overlay service the main screen is visible. onStop reports it hidden.
        GhostOverlayService.mainVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set first, because every gate below reads it.
        resumed = true;
        GhostOverlayService.restoreFromActivity(this);
        if (web != null) web.onResume();
        if (launch != null) {
            launch.bringToFront();
            // The launch animation is started on each resume. Its completion calls finishLaunch,
            // which opens the bridges and may start install continuation.
            launch.start(this::finishLaunch);
        }
        revealIfReady();
        // Parked permission, location and picker results are answered only now, once the window is
        // resumed. The order is media, then location, then picker.
        if (permissionResultReady) finishMediaRequest();
        if (locationResultReady) finishLocation();
        deliverPickerResult();
        deliverEntry();
        openNativeProofBridge();
        if (nativePush != null) nativePush.open();
        if (nativeUpdates != null) nativeUpdates.open();
        if (nativeShare != null) nativeShare.open();
        if (nativeNfc != null) nativeNfc.open();
        if (nativeInstallContinuation != null) nativeInstallContinuation.open();
        if (nativeOverlay != null) nativeOverlay.open();
        if (nativeGuardian != null) nativeGuardian.open();
        if (nativeCall != null) nativeCall.open();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        // On losing focus every bridge except overlay is closed, and calls are invalidated.
        // Overlay stays open, matching its retainedDocument host check.
        if (!focused) {
            if (nativeGuardian != null) nativeGuardian.close();
            if (nativeCall != null) nativeCall.invalidate("focus_lost");
            closeNativeProofBridge();
            if (nativePush != null) nativePush.close();
            if (nativeUpdates != null) nativeUpdates.close();
            if (nativeShare != null) nativeShare.close();
            if (nativeNfc != null) nativeNfc.close();
            if (nativeInstallContinuation != null) nativeInstallContinuation.close();
            return;
        }
        // Focus can return before resume, so nothing is delivered unless the activity is resumed
        // and not destroyed.
        if (!resumed || destroyed) return;
        revealIfReady();
        maybeContinueInstallation();
        if (permissionResultReady) finishMediaRequest();
        if (locationResultReady) finishLocation();
        deliverPickerResult();
        deliverEntry();
        openNativeProofBridge();
        if (nativePush != null) nativePush.open();
        if (nativeUpdates != null) nativeUpdates.open();
        if (nativeShare != null) nativeShare.open();
        if (nativeNfc != null) nativeNfc.open();
        if (nativeInstallContinuation != null) nativeInstallContinuation.open();
        if (nativeOverlay != null) nativeOverlay.open();
        if (nativeGuardian != null) nativeGuardian.open();
        if (nativeCall != null) nativeCall.open();
    }

    @Override
    protected void onPause() {
        if (nativeGuardian != null) nativeGuardian.close();
        if (nativeCall != null) nativeCall.invalidate("paused");
        // resumed turns false before the cover and launch teardown, so the revealIfReady calls
        // they make keep the curtain up.
        resumed = false;
        if (nativePush != null) nativePush.close();
        if (nativeUpdates != null) nativeUpdates.close();
        if (nativeShare != null) nativeShare.close();
        if (nativeNfc != null) nativeNfc.close();
        if (nativeInstallContinuation != null) nativeInstallContinuation.close();
        closeNativeProofBridge();
        // The content is covered on every pause, so it is hidden whenever the activity is not in
        // front.
        cover("Conteúdo oculto", false);
        finishLaunch();
        // Requests whose system dialog caused this pause are kept, so the answer can still arrive.
        // Others are denied.
        if (!permissionDialog) cancelMediaRequest();
        if (!pickerOpen) cancelPicker();
        if (!locationDialog) cancelLocation();
        finishDialog(false);
        closePopup();
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (nativeCall != null) nativeCall.invalidate("paused");
        GhostOverlayService.mainVisible(false);
        // By stop, pending media and location requests are denied even if their system dialog is
        // still open.
        cancelMediaRequest();
        cancelLocation();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first, so finishLaunch, revealIfReady and the bridge opens skip their
        // work during teardown.
        destroyed = true;
        if (installContinuation != null) installContinuation.destroy();
        if (nativeUpdates != null) nativeUpdates.destroy();
        if (nativeOverlay != null) nativeOverlay.close();
        if (nativeGuardian != null) nativeGuardian.close();
        if (nativeShare != null) nativeShare.close();
        if (nativeNfc != null) nativeNfc.close();
        if (nativeInstallContinuation != null) nativeInstallContinuation.close();
        // Limpa o sinal do serviço de overlay.
        GhostOverlayService.clearSignalIfRunning();
        if (nativePush != null) nativePush.close();
        if (nativeUpdates != null) nativeUpdates.close();
        if (nativeShare != null) nativeShare.close();
        if (nativeNfc != null) nativeNfc.close();
        if (nativeInstallContinuation != null) nativeInstallContinuation.close();
        finishLaunch();
        pendingEntry = null;
        cancelSensitiveRequests();
        // Interrompe o worker de prova.
        proofWorker.shutdownNow();
        if (web != null) {
            root.removeView(web);
            web.stopLoading();
            web.destroy();
            web = null;
        }
        // The call bridge is destroyed last, after the WebView is gone.
        if (nativeCall != null) nativeCall.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of going back in the page or
        // finishing the activity.
        moveTaskToBack(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {}

    private static void setImportantForAutofillOff(View view) {
        // Excludes the view and all its descendants from autofill and content capture.
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        view.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
    }
}
