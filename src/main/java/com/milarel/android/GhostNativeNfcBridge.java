/*
 * Gives one web page access to a native NFC contact exchange over a WebMessage channel. open()
 * checks that the WebView shows the root page of the expected https host on an unlocked device,
 * keeps one channel port and hands the other to the page. Each incoming request must pass active()
 * before receive() validates it, dispatches start, stop or get_status, and answers through
 * reply(). start() either makes the host card-emulation service preferred (share) or enables
 * reader mode (read), where read() runs the ISO-DEP exchange on a worker thread. The generation
 * counter discards callbacks from an earlier channel, and radioGeneration discards reader
 * callbacks and workers from an earlier radio start.
 */
package com.milarel.android;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.cardemulation.CardEmulation;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Web-to-Android boundary for the native one-shot contact NFC session.
 */
public final class GhostNativeNfcBridge {
    private final GhostNativePushBridge.Host host;
    /**
     * Main-looper handler: channel callbacks, tag callbacks, the expiry timer and worker results
     * all run on the main thread through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GhostNfcSession session = new GhostNfcSession();
    /**
     * Set while a reader worker thread is running, so only one tag exchange is in flight at a
     * time.
     */
    private final AtomicBoolean reading = new AtomicBoolean(false);
    private WebMessagePort[] ports;
    /**
     * Incremented on each open and close; callbacks capture the value from open() and stop acting
     * once it changes.
     */
    private int generation;
    /**
     * Incremented by every stopRadio(); volatile because the reader worker thread compares it
     * against the value captured when the radio was started.
     */
    private volatile int radioGeneration;
    /**
     * The tag a worker is using, published so stopRadio() on the main thread can close it, which
     * cancels a blocked transceive.
     */
    private volatile IsoDep pendingTag;
    private Runnable expiry;
    public GhostNativeNfcBridge(GhostNativePushBridge.Host host) { this.host = host; }

    /**
     * Accepts only https, the exact expected host, the default port (-1 or an explicit 443), no
     * user info, and a path of "/" or empty; for example a path of "/chat" returns false. Parse
     * errors also return false.
     */
    private boolean root() {
        if (host.web() == null) return false;
        try {
            Uri url = Uri.parse(host.web().getUrl());
            String path = url.getEncodedPath();
            return "https".equals(url.getScheme()) && "messenger.example".equals(url.getHost()) &&
                (url.getPort() == -1 || url.getPort() == 443) && null == url.getUserInfo() &&
                ("/".equals(path) || "".equals(path));
        } catch (RuntimeException ignored) { return false; }
    }
    private boolean unlocked() {
        KeyguardManager keyguard = host.activity().getSystemService(KeyguardManager.class);
        // Both checks must report unlocked; a missing KeyguardManager counts as locked.
        return keyguard != null && !keyguard.isDeviceLocked() && !keyguard.isKeyguardLocked();
    }
    /**
     * Re-checked on every message and reply: the port must be the one this channel created, no
     * close() or reopen may have happened, the document epoch must be unchanged, and the page must
     * still be active, on the root URL and unlocked.
     */
    private boolean active(WebMessagePort callbackPort, int epoch, int bridgeGeneration) {
        return null != ports && ports[0] == callbackPort && generation == bridgeGeneration &&
            host.documentEpoch() == epoch && host.activeDocument() && root() && unlocked();
    }
    private NfcAdapter adapter() {
        try { return NfcAdapter.getDefaultAdapter(host.activity()); }
        catch (RuntimeException ignored) { return null; }
    }

    public void open() {
        // Does nothing while a channel is already open or when the page and lock checks fail.
        if (null != ports || !host.activeDocument() || !root() || !unlocked()) return;
        int epoch = host.documentEpoch(); int bridgeGeneration = ++generation;
        try {
            ports = host.web().createWebMessageChannel();
            // Exactly two ports are required: ports[0] stays native, ports[1] is transferred to
            // the page.
            if (null == ports || 2 != ports.length) { ports = null; return; }
            ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override
                public void onMessage(WebMessagePort callbackPort, WebMessage message) {
                    if (active(callbackPort, epoch, bridgeGeneration)) {
                        receive(callbackPort, message, epoch, bridgeGeneration);
                    }
                }
            }, handler);
            // The hello message carries the page's port, and the target origin limits delivery to
            // that origin. Any runtime failure during setup tears everything down through close().
            host.web().postWebMessage(new WebMessage("{\"type\":\"ghost_native_nfc_bridge\",\"version\":1}",
                new WebMessagePort[]{ports[1]}), Uri.parse("https://messenger.example"));
        } catch (RuntimeException ignored) { close(); }
    }
    private void stopRadio(boolean clearSession) {
        // Bumping the counter first makes any reader callback or worker from the previous start
        // ignore its result.
        radioGeneration++;
        if (null != expiry) { handler.removeCallbacks(expiry); expiry = null; }
        GhostNfcHostService.clear(session);
        IsoDep tag = pendingTag; pendingTag = null;
        // Closing the pending IsoDep aborts a worker that is blocked in connect or transceive.
        if (null != tag) { try { tag.close(); } catch (Exception ignored) {} }
        NfcAdapter adapter = adapter();
        if (null != adapter) {
            try { adapter.disableReaderMode(host.activity()); } catch (RuntimeException ignored) {}
            try {
                if (host.activity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
                    CardEmulation.getInstance(adapter).unsetPreferredService(host.activity());
                }
            } catch (RuntimeException ignored) {}
        }
        // Only stop, close, failures and NFC being disabled clear the session; expiry and a new
        // start keep it.
        if (clearSession) session.clear();
    }
    public void close() {
        // Invalidates callbacks before the ports are dropped, so a message already queued on the
        // handler fails active().
        generation++;
        WebMessagePort[] closing = ports; ports = null; stopRadio(true);
        if (null != closing) for (WebMessagePort port : closing) {
            try { port.close(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * True only when the object has exactly these keys and no others; called with no names, it
     * accepts only an empty object.
     */
    private static boolean exact(JSONObject object, String... names) {
        if (null == object || object.length() != names.length) return false;
        for (String name : names) if (!object.has(name)) return false; return true;
    }
    private JSONObject status() throws Exception {
        NfcAdapter adapter = adapter(); long now = SystemClock.elapsedRealtime();
        boolean supported = null != adapter, enabled = supported && adapter.isEnabled();
        // If NFC was switched off while a session was active, the radio is stopped and the session
        // cleared before reporting.
        if (!enabled && session.active(now)) stopRadio(true);
        boolean canShare = supported && host.activity().getPackageManager().hasSystemFeature(
            PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
        // Null mode, ticket or peer ticket values are sent as JSON null, so every key is always
        // present.
        return new JSONObject().put("version", 1).put("supported", supported)
            .put("canShare", canShare).put("enabled", enabled).put("state", session.state(now))
            .put("mode", null == session.mode(now) ? JSONObject.NULL : session.mode(now))
            .put("ticket", null == session.own(now) ? JSONObject.NULL : session.own(now))
            .put("peerTicket", null == session.peer(now) ? JSONObject.NULL : session.peer(now))
            .put("remainingMs", session.remaining(now));
    }

    private void start(final JSONObject payload, final WebMessagePort callbackPort,
                       final int epoch, final int bridgeGeneration) {
        NfcAdapter adapter = adapter();
        // The messages of these exceptions are the error codes that receive() passes on to the
        // page.
        if (null == adapter) throw new IllegalArgumentException("NFC_UNSUPPORTED");
        if (!adapter.isEnabled()) throw new IllegalArgumentException("NFC_DISABLED");
        String mode = payload.optString("mode", "");
        if ("share".equals(mode) && !host.activity().getPackageManager()
            .hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            throw new IllegalArgumentException("NFC_UNSUPPORTED");
        }
        // A start is allowed only right after a user gesture, and the gesture is used up before
        // any radio work begins.
        if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
        // Stops any earlier radio use without clearing the session, because session.start below
        // replaces it.
        host.consumeUserGesture(); stopRadio(false);
        session.start(payload.optString("ticket", ""), mode, payload.optLong("durationMs", 0),
            SystemClock.elapsedRealtime());
        // Captured after stopRadio() has incremented the counter, so any later stop invalidates
        // this start's reader callbacks.
        final int finalRadioGeneration = radioGeneration;
        if ("share".equals(mode)) {
            // The service is given the session and a liveness check, so card emulation works only
            // while this channel passes active().
            GhostNfcHostService.bind(session, () -> active(callbackPort, epoch, bridgeGeneration));
            ComponentName service = new ComponentName(host.activity(), GhostNfcHostService.class);
            // If the service cannot be made preferred, the session is torn down and the start
            // fails with NFC_UNAVAILABLE.
            if (!CardEmulation.getInstance(adapter).setPreferredService(host.activity(), service)) {
                stopRadio(true); throw new IllegalArgumentException("NFC_UNAVAILABLE");
            }
        } else {
            // Reader mode uses NFC-A only and skips the NDEF check; tags arrive on a binder thread
            // and are handed to the main handler.
            adapter.enableReaderMode(host.activity(), new NfcAdapter.ReaderCallback() {
                @Override
                public void onTagDiscovered(final Tag tag) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            read(tag, callbackPort, epoch, bridgeGeneration, finalRadioGeneration);
                        }
                    });
                }
            }, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
        // When the session window ends, the radio is stopped but the session is kept, unlike an
        // explicit stop.
        expiry = new Runnable() {
            @Override
            public void run() {
                session.active(SystemClock.elapsedRealtime());
                stopRadio(false);
            }
        };
        handler.postDelayed(expiry, session.remaining(SystemClock.elapsedRealtime()));
    }

    private void read(final Tag tag, final WebMessagePort callbackPort, final int epoch,
                      final int bridgeGeneration, final int finalRadioGeneration) {
        // Drops the tag if the channel is stale, the radio was restarted, the session is no longer
        // in read mode, or another exchange is running.
        if (!active(callbackPort, epoch, bridgeGeneration) ||
            radioGeneration != finalRadioGeneration || !"read".equals(session.mode(SystemClock.elapsedRealtime())) ||
            !reading.compareAndSet(false, true)) return;
        final String ownTicket = session.own(SystemClock.elapsedRealtime());
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null; IsoDep iso = null;
                try {
                    iso = IsoDep.get(tag);
                    if (null != iso) {
                        // Published before connecting so a concurrent stopRadio() can close it.
                        pendingTag = iso;
                        if (radioGeneration == finalRadioGeneration) {
                            // A 2000 ms timeout bounds each transceive; the generation is checked
                            // again after connect, so a stop during connect skips the exchange.
                            iso.setTimeout(2000); iso.connect();
                            if (radioGeneration == finalRadioGeneration &&
                                GhostNfcProtocol.selectedResponse(iso.transceive(GhostNfcProtocol.select()))) {
                                // After the select succeeds, our own ticket is sent and the peer's
                                // ticket is parsed from the reply; any exception leaves result
                                // null.
                                result = GhostNfcProtocol.responseTicket(
                                    iso.transceive(GhostNfcProtocol.exchange(ownTicket)));
                            }
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    if (null != iso) try { iso.close(); } catch (Exception ignored) {}
                    // Cleared only if it still holds this worker's tag, since stopRadio() may
                    // already have replaced it.
                    if (pendingTag == iso) pendingTag = null;
                    // Released before the result is posted, so a new tag can be read even if this
                    // exchange failed.
                    reading.set(false);
                    final String peer = result;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Reader mode is turned off only when the channel and radio are
                            // unchanged and the session accepts the peer ticket; otherwise reading
                            // continues.
                            if (active(callbackPort, epoch, bridgeGeneration) &&
                                radioGeneration == finalRadioGeneration && null != peer &&
                                session.match(peer, SystemClock.elapsedRealtime())) {
                                NfcAdapter adapter = adapter();
                                if (null != adapter) try {
                                    adapter.disableReaderMode(host.activity());
                                } catch (RuntimeException ignored) {}
                            }
                        }
                    });
                }
            }
        }, "GhostContactNfc");
        // Daemon thread, so a stuck exchange does not keep the process alive.
        worker.setDaemon(true); worker.start();
    }

    private void receive(WebMessagePort callbackPort, WebMessage message, int epoch, int bridgeGeneration) {
        if (null == message) return;
        String requestId = "", action = "";
        try {
            // Oversized payloads (over 1024 characters) and messages carrying ports are dropped
            // without a reply; any transferred ports are closed.
            if (null == message.getData() || message.getData().length() > 1024) return;
            WebMessagePort[] transferred = message.getPorts(); if (null != transferred && transferred.length > 0) {
                for (WebMessagePort extra : transferred) {
                    try { extra.close(); } catch (RuntimeException ignored) {}
                } return;
            }
            JSONObject request = new JSONObject(message.getData()); requestId = request.optString("requestId", "");
            // Without a requestId that passes the uuid check, the message is ignored, because
            // reply() could not address it anyway.
            if (!GhostPushPayload.uuid(requestId)) return; action = request.optString("action", "");
            // The envelope must have exactly these five keys, an integer version of 1, the request
            // type, and an object payload.
            if (!exact(request, "type", "version", "requestId", "action", "payload") ||
                !(request.get("version") instanceof Integer) || 1 != request.getInt("version") ||
                !"ghost_native_nfc_request".equals(request.get("type")) ||
                !(request.get("payload") instanceof JSONObject)) throw new IllegalArgumentException("INVALID_REQUEST");
            JSONObject payload = request.getJSONObject("payload");
            if ("start".equals(action)) {
                // durationMs must be a whole number within 1..MAX_WINDOW_MS; for example 1500.5
                // fails because its double value differs from getLong()'s 1500.
                if (!exact(payload, "ticket", "mode", "durationMs") || !(payload.get("ticket") instanceof String) ||
                    !GhostNfcProtocol.ticket(payload.getString("ticket")) ||
                    !(payload.get("mode") instanceof String) ||
                    (!"share".equals(payload.getString("mode")) && !"read".equals(payload.getString("mode"))) ||
                    !(payload.get("durationMs") instanceof Number) ||
                    ((Number) payload.get("durationMs")).doubleValue() != payload.getLong("durationMs") ||
                    payload.getLong("durationMs") < 1 || payload.getLong("durationMs") > GhostNfcProtocol.MAX_WINDOW_MS) {
                    throw new IllegalArgumentException("INVALID_REQUEST");
                }
                start(payload, callbackPort, epoch, bridgeGeneration);
            } else if ("stop".equals(action)) {
                if (!exact(payload)) throw new IllegalArgumentException("INVALID_REQUEST");
                stopRadio(true);
            } else if ("get_status".equals(action)) {
                if (!exact(payload)) throw new IllegalArgumentException("INVALID_REQUEST");
            } else throw new IllegalArgumentException("INVALID_REQUEST");
            // Every successful action, including stop, answers with the current status.
            reply(callbackPort, epoch, bridgeGeneration, requestId, action, status(), null);
        } catch (Exception e) {
            // Action is read before validation, so any failure of a start request, even an invalid
            // one, stops the radio and clears the session.
            if ("start".equals(action)) stopRadio(true);
            String reason = e.getMessage();
            if (!"INVALID_REQUEST".equals(reason) && !"GESTURE_REQUIRED".equals(reason) &&
                !"NFC_UNSUPPORTED".equals(reason) && !"NFC_DISABLED".equals(reason) &&
                !"NFC_BUSY".equals(reason)) reason = "NFC_UNAVAILABLE";
            reply(callbackPort, epoch, bridgeGeneration, requestId, action, null, reason);
        }
    }
    private void reply(WebMessagePort callbackPort, int epoch, int bridgeGeneration, String requestId,
                       String action, JSONObject data, String error) {
        // Replies are sent only while the channel is still active; a failure while posting closes
        // the whole bridge.
        if (!active(callbackPort, epoch, bridgeGeneration) || !GhostPushPayload.uuid(requestId)) return;
        try {
            JSONObject envelope = new JSONObject().put("type", "ghost_native_nfc_result")
                .put("version", 1).put("requestId", requestId).put("action", action).put("ok", null == error);
            if (null == error) envelope.put("data", data); else envelope.put("error", error);
            callbackPort.postMessage(new WebMessage(envelope.toString()));
        } catch (Exception ignored) { close(); }
    }
}
