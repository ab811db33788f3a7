/*
 * Recovers an invite after installation by opening a Chrome Custom Tab on a fixed page of ORIGIN
 * and exchanging JSON messages with it over a Custom Tabs post-message channel. startAutomatic or
 * retry calls begin, which binds Chrome's Custom Tabs service; the connection callback validates
 * the origin relationship and launches the tab. Callbacks from the tab then advance a
 * GhostInstallContinuationState through this order: validation and finished navigation, then
 * channel request, probe, CONTINUATION offer with ACK, and finally CLEARED, which hands the invite
 * to the Host. All callback work is posted to the main-looper handler. A generation counter bumped
 * by begin and cancel makes callbacks from an old or cancelled attempt do nothing.
 */
package com.milarel.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;

final class GhostInstallContinuation {

    /**
     * The same origin is used for relationship validation, both ends of the message channel and
     * the launched page, so the page must be served from it.
     */
    static final String ORIGIN = "https://portal.example";
    static final String PAGE = ORIGIN + "/ghost-install-continue.html";
    private static final String ATTEMPT_PREFS = "ghost_install_public_state";
    /**
     * Stores the version code for which the automatic probe last started; eligible only allows a
     * version code above it.
     */
    private static final String PROBED_VERSION = "continuation_probed_package_version";

    /**
     * begin refuses to start unless active() is true, and finishPublicReturn only brings
     * MainActivity forward when active() is false.
     */
    interface Host {
        Activity activity();
        boolean active();
        void recovered(String encodedInvite, long handoffDeadlineElapsedMillis);
    }

    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by begin for HANDOFF_MILLIS, so any attempt still unfinished after 15 s is cancelled;
     * cancel removes it again.
     */
    private final Runnable timeout = this::cancel;
    /**
     * Each begin takes ++generation as its attempt id and cancel increments it too, so a callback
     * queued before a cancel finds attempt != generation and stops.
     */
    private int generation;
    private boolean destroyed;
    private GhostInstallContinuationState state;
    private String browser;
    private CustomTabsServiceConnection connection;
    private CustomTabsSession session;
    private boolean bound;
    private boolean launched;

    GhostInstallContinuation(Host host) { this.host = host; }

    /**
     * Any package lookup or preferences failure yields false, as does skipNativeInviteFastPath.
     * With the default probed version 0, any positive version code installed or updated within the
     * last five minutes qualifies once.
     */
    static boolean eligible(Activity activity, boolean skipNativeInviteFastPath) {
        boolean eligible = false;
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            SharedPreferences prefs = activity.getSharedPreferences(ATTEMPT_PREFS, Context.MODE_PRIVATE);
            long probedVersion = prefs.getLong(PROBED_VERSION, 0L);
            if (!skipNativeInviteFastPath) {
                eligible = GhostInstallContinuationState.automaticProbe(
                        info.getLongVersionCode(),
                        info.firstInstallTime,
                        info.lastUpdateTime,
                        probedVersion,
                        System.currentTimeMillis());
            }
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
        }
        return eligible;
    }

    /**
     * Runs the same two Chrome checks as begin but has no side effects: Chrome must resolve a
     * browsable VIEW of the origin and must expose a Custom Tabs service.
     */
    static boolean supported(Activity activity) {
        try {
            Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/android.html"))
                    .addCategory(Intent.CATEGORY_BROWSABLE);
            browsable.setPackage("com.android.chrome");
            ResolveInfo resolved = activity.getPackageManager().resolveActivity(
                    browsable,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resolved == null || resolved.activityInfo == null
                    || !"com.android.chrome".equals(resolved.activityInfo.packageName)) {
                return false;
            }
            Intent service = new Intent("android.support.customtabs.action.CustomTabsService")
                    .setPackage("com.android.chrome");
            return activity.getPackageManager().resolveService(service, 0) != null;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    boolean running() {
        return state != null && state.live(SystemClock.elapsedRealtime());
    }

    /**
     * The probed version is written with commit before begin, so the automatic path starts at most
     * once per version code even if the attempt later fails; if the write fails, nothing starts.
     */
    void startAutomatic() {
        if (destroyed || state != null || !host.active() || !eligible(host.activity(), false)) return;
        try {
            long version = host.activity().getPackageManager()
                    .getPackageInfo(host.activity().getPackageName(), 0)
                    .getLongVersionCode();
            boolean initialized = host.activity().getSharedPreferences(ATTEMPT_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .remove("continuation_attempted")
                    .putLong(PROBED_VERSION, version)
                    .commit();
            if (!initialized) return;
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return;
        }
        begin();
    }

    /**
     * Unlike startAutomatic, skips the eligibility check and does not touch the stored probed
     * version.
     */
    boolean retry() {
        return begin();
    }

    /**
     * Returns true only when the service bind was accepted; every earlier failure leaves state
     * null, and a failed bind goes through cancel.
     */
    private boolean begin() {
        if (destroyed || state != null || !host.active()) return false;
        Activity activity = host.activity();
        browser = "com.android.chrome";
        Intent browsable = new Intent(Intent.ACTION_VIEW, Uri.parse(ORIGIN + "/android.html"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        browsable.setPackage(browser);
        ResolveInfo resolved = activity.getPackageManager().resolveActivity(
                browsable,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved == null || resolved.activityInfo == null || !browser.equals(resolved.activityInfo.packageName)) {
            browser = null;
            return false;
        }
        Intent service = new Intent("android.support.customtabs.action.CustomTabsService").setPackage(browser);
        if (activity.getPackageManager().resolveService(service, 0) == null) { browser = null; return false; }
        // 32 random bytes encode to exactly 43 unpadded base64url characters, the only form the
        // state constructor accepts; the raw bytes are zeroed once encoded.
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        state = new GhostInstallContinuationState(
                Base64.getUrlEncoder().withoutPadding().encodeToString(random),
                SystemClock.elapsedRealtime());
        Arrays.fill(random, (byte) 0);
        final int attempt = ++generation;
        // Attempt id and timeout are set before binding, so a connection callback that arrives
        // later can be checked against this attempt.
        handler.postDelayed(timeout, GhostInstallContinuationState.HANDOFF_MILLIS);
        connection = new CustomTabsServiceConnection() {
            @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                handler.post(() -> {
                    // live(attempt) is checked first, so after a cancel (browser set to null) the
                    // expression stops before browser.equals is reached.
                    if (!live(attempt) || !browser.equals(name.getPackageName()) || !host.active()) {
                        cancel();
                        return;
                    }
                    if (!client.warmup(0L)) { cancel(); return; }
                    session = client.newSession(callback(attempt));
                    // validateRelationship only starts the check; the result arrives later in
                    // onRelationshipValidationResult, and a false return here means the request
                    // could not be made.
                    if (session == null || !session.validateRelationship(
                            CustomTabsService.RELATION_USE_AS_ORIGIN,
                            Uri.parse(ORIGIN),
                            null)) {
                        cancel();
                        return;
                    }
                    CustomTabsIntent tab = new CustomTabsIntent.Builder(session)
                            .setShowTitle(false)
                            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                            .build();
                    tab.intent.setPackage(browser);
                    // Clearing FLAG_ACTIVITY_NEW_TASK keeps the tab in this app's task, which
                    // finishPublicReturn depends on when it looks for the browser on top of that
                    // task.
                    tab.intent.setFlags(tab.intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        tab.launchUrl(activity, Uri.parse(PAGE));
                        // receive ignores every message until the launch has succeeded.
                        launched = true;
                    } catch (RuntimeException ignored) {
                        cancel();
                    }
                });
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                // Only a disconnect of the current attempt cancels; a late disconnect from an
                // earlier binding is ignored.
                handler.post(() -> { if (attempt == generation) cancel(); });
            }
        };
        try { bound = CustomTabsClient.bindCustomTabsService(activity, browser, connection); }
        catch (RuntimeException ignored) { bound = false; }
        // A failed bind still goes through cancel so the state, generation and timeout are reset
        // together.
        if (!bound) cancel();
        return bound;
    }

    private CustomTabsCallback callback(int attempt) {
        return new CustomTabsCallback() {
            @Override public void onRelationshipValidationResult(int relation, Uri origin, boolean approved, Bundle extras) {
                handler.post(() -> {
                    if (!live(attempt)) return;
                    // Relationship approval and a finished navigation can arrive in either order;
                    // both call requestChannel, and the state only lets it through once both have
                    // happened.
                    boolean safe = state.relationship(
                            relation == CustomTabsService.RELATION_USE_AS_ORIGIN,
                            Uri.parse(ORIGIN).equals(origin),
                            approved,
                            SystemClock.elapsedRealtime());
                    if (!safe) { cancel(); return; }
                    requestChannel(attempt);
                });
            }
            @Override public void onNavigationEvent(int navigationEvent, Bundle extras) {
                handler.post(() -> {
                    if (!live(attempt)) return;
                    // STARTED, ABORTED or FAILED force a fresh NAVIGATION_FINISHED before a
                    // channel request, and end the attempt if the channel was already requested;
                    // TAB_HIDDEN always cancels.
                    if (navigationEvent == NAVIGATION_FINISHED) {
                        state.navigationFinished(SystemClock.elapsedRealtime());
                        requestChannel(attempt);
                    } else if (navigationEvent == NAVIGATION_STARTED
                            || navigationEvent == NAVIGATION_ABORTED
                            || navigationEvent == NAVIGATION_FAILED) {
                        state.navigationChanged();
                        if (!state.live(SystemClock.elapsedRealtime())) cancel();
                    } else if (navigationEvent == TAB_HIDDEN) cancel();
                });
            }
            @Override public void onMessageChannelReady(Bundle extras) {
                handler.post(() -> {
                    // channelReady succeeds once per attempt, so a repeated ready event does not
                    // send a second probe.
                    if (!live(attempt) || !state.channelReady(SystemClock.elapsedRealtime())) return;
                    // The probe carries this attempt's nonce, which receive requires in every
                    // reply; a failed post of either message ends the attempt.
                    if (session.postMessage("", null) != CustomTabsService.RESULT_SUCCESS
                            || session.postMessage(message("GHOST_INVITE_PROBE", state.nonce()), null)
                            != CustomTabsService.RESULT_SUCCESS) cancel();
                });
            }
            @Override public void onPostMessage(String message, Bundle extras) {
                handler.post(() -> receive(attempt, message));
            }
        };
    }

    /**
     * Guards every callback: not destroyed, still the current generation, and state inside its 15
     * s window.
     */
    private boolean live(int attempt) {
        return !destroyed && attempt == generation && state != null && state.live(SystemClock.elapsedRealtime());
    }

    /**
     * The state allows one request per attempt and only after validation and a finished
     * navigation; a refused request cancels.
     */
    private void requestChannel(int attempt) {
        if (!live(attempt) || session == null || !state.requestChannel(SystemClock.elapsedRealtime())) return;
        if (!session.requestPostMessageChannel(Uri.parse(ORIGIN), Uri.parse(ORIGIN), new Bundle())) cancel();
    }

    /**
     * For example message("GHOST_INVITE_ACK", n) gives
     * {"protocol":1,"type":"GHOST_INVITE_ACK","nonce":n}; a JSON failure yields an empty string.
     */
    private static String message(String type, String nonce) {
        try { return new JSONObject().put("protocol", 1).put("type", type).put("nonce", nonce).toString(); }
        catch (Exception ignored) { return ""; }
    }

    /**
     * True only when the object has exactly the listed keys, so a reply with any extra key is
     * rejected.
     */
    private static boolean exact(JSONObject object, String... names) {
        if (object.length() != names.length) return false;
        for (String name : names) if (!object.has(name)) return false;
        return true;
    }

    /**
     * Messages longer than 1024 characters, invalid JSON, a wrong protocol or nonce, and unknown
     * types are dropped silently, leaving the attempt to end by timeout or a later message. NONE
     * ends without an invite, CONTINUATION is stored and acknowledged, and CLEARED hands the
     * stored invite to the host.
     */
    private void receive(int attempt, String raw) {
        if (!live(attempt) || session == null || !launched || raw == null || raw.length() > 1024) return;
        try {
            JSONObject object = new JSONObject(raw);
            Object protocolValue = object.opt("protocol");
            // The protocol must parse as an Integer equal to 1; a string "1" is rejected.
            if (!(protocolValue instanceof Integer) || (Integer) protocolValue != 1
                    || !(object.opt("type") instanceof String) || !(object.opt("nonce") instanceof String)) return;
            String nonce = object.getString("nonce");
            if (!state.nonce().equals(nonce)) return;
            String type = object.getString("type");
            if ("GHOST_INVITE_NONE".equals(type) && exact(object, "protocol", "type", "nonce")) {
                finishPublicReturn(attempt);
                return;
            }
            if ("GHOST_INVITE_CONTINUATION".equals(type)
                    && exact(object, "protocol", "type", "nonce", "invite", "expiresAt")) {
                // expiresAt must be an integral JSON number; the state then requires it to lie in
                // the future and at most five minutes ahead.
                Object expiry = object.opt("expiresAt");
                if (!(object.opt("invite") instanceof String)
                        || !(expiry instanceof Long || expiry instanceof Integer)
                        || !state.accept(nonce, object.getString("invite"), ((Number) expiry).longValue(),
                        System.currentTimeMillis(), SystemClock.elapsedRealtime())) return;
                // Acceptance alone hands nothing to the host; the invite is only released by a
                // later CLEARED message with the same nonce.
                if (session.postMessage(message("GHOST_INVITE_ACK", nonce), null)
                        != CustomTabsService.RESULT_SUCCESS) cancel();
                return;
            }
            if ("GHOST_INVITE_CLEARED".equals(type) && exact(object, "protocol", "type", "nonce")) {
                // The deadline is on the elapsed-realtime clock and was set by accept; clear does
                // not reset it.
                long deadline = state.invitationDeadline();
                String invite = state.cleared(nonce, System.currentTimeMillis(), SystemClock.elapsedRealtime());
                // cleared returns null when nothing was accepted or the invite has expired, and
                // that ends the attempt.
                if (invite == null) { cancel(); return; }
                host.recovered(invite, deadline);
                finishPublicReturn(attempt);
            }
        } catch (Exception ignored) { }
    }

    /**
     * When active() is false, restarts MainActivity only if this app's task is visible and
     * running, has this activity as its base, and has a browser activity on top. CLEAR_TOP with
     * SINGLE_TOP then removes the activities above an existing MainActivity, such as the tab;
     * otherwise nothing is started. Every path ends in cancel.
     */
    private void finishPublicReturn(int attempt) {
        if (destroyed || attempt != generation) return;
        Activity activity = host.activity();
        if (host.active()) { cancel(); return; }
        try {
            ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // Bring the app back only when the browser tab sits on top of this app's own visible task.
                for (ActivityManager.AppTask task : manager.getAppTasks()) {
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (info.taskId != activity.getTaskId() || !info.isVisible() || !info.isRunning
                            || !activity.getComponentName().equals(info.baseActivity)
                            || info.topActivity == null
                            || !browser.equals(info.topActivity.getPackageName())) continue;
                    activity.startActivity(new Intent(activity, MainActivity.class)
                            .setAction(Intent.ACTION_MAIN)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    break;
                }
            }
        } catch (RuntimeException ignored) {
        }
        // Reached after the task search and after a RuntimeException, so the attempt always ends
        // here.
        cancel();
    }

    /**
     * Safe to call repeatedly. It bumps generation so queued callbacks drop out, marks the state
     * terminal and unbinds only when a bind succeeded.
     */
    void cancel() {
        generation++;
        handler.removeCallbacks(timeout);
        if (state != null) state.clear();
        state = null;
        session = null;
        launched = false;
        if (bound && connection != null) {
            try { host.activity().unbindService(connection); } catch (RuntimeException ignored) { }
        }
        bound = false;
        connection = null;
        browser = null;
    }

    /**
     * After destroy, begin and startAutomatic always refuse, because both check destroyed first.
     */
    void destroy() { destroyed = true; cancel(); }
}
