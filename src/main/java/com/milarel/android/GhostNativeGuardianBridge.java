/*
 * Runs a WebView message channel that lets the page loaded at the fixed HTTPS root ask for a
 * status report or start a scan through GhostGuardianNativeScanner on a worker thread. open
 * creates the channel, keeps port 0 for incoming requests and posts port 1 to the page with a
 * hello message. Every callback, reply and scan result passes through active, which checks the
 * generation token and document epoch captured at open, the root URL and the unlocked device.
 * close bumps the generation, so anything still pending from the old channel is dropped.
 */
package com.milarel.android;

import android.app.KeyguardManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class GhostNativeGuardianBridge {
  /**
   * Both receive and reply drop any action outside this set, and reply sends nothing for it.
   */
  private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("status", "scan"));
  private final GhostNativePushBridge.Host host;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebMessagePort[] ports;
  /**
   * Incremented by open and by close; each channel's callbacks compare it with the token captured
   * when that channel was opened.
   */
  private int generation;
  /**
   * Starting at -3000 keeps the first scan from being throttled: with uptime 0, 0 - (-3000) =
   * 3000, which is not below 3000.
   */
  private long lastScanAt = -3_000;
  /**
   * Set in receive when a worker starts and cleared on the handler when it reports; close
   * interrupts it.
   */
  private volatile Thread scanner;
  private volatile boolean scanning;

  public GhostNativeGuardianBridge(GhostNativePushBridge.Host host) {
    this.host = host;
  }

  // Only the bare root document of the trusted origin may use the bridge.
  private boolean root() {
    if (host.web() == null) return false;
    try {
      Uri url = Uri.parse(host.web().getUrl());
      String path = url.getEncodedPath();
      // Requires https, the fixed host, no user info, the default port and an empty or "/" path,
      // so ":8443/" or "/chat" fail; the query is not checked.
      return "https".equals(url.getScheme()) && "messenger.example".equals(url.getHost())
          && url.getUserInfo() == null
          && (url.getPort() == -1 || url.getPort() == 443)
          && ("/".equals(path) || "".equals(path));
    } catch (RuntimeException exception) {
      // Any runtime failure while parsing, such as a missing URL, counts as not root.
      return false;
    }
  }

  private boolean unlocked() {
    KeyguardManager keyguard = host.activity().getSystemService(KeyguardManager.class);
    // Both the device lock and the keyguard must be off.
    return keyguard != null && !keyguard.isDeviceLocked() && !keyguard.isKeyguardLocked();
  }

  private boolean active(WebMessagePort port, int epoch, int token) {
    // The port must be this channel's port 0 and the token and epoch must match, so callbacks from
    // a closed or replaced channel, or from an earlier document, do nothing.
    return ports != null && ports[0] == port && generation == token
        && host.documentEpoch() == epoch && host.activeDocument() && root() && unlocked();
  }

  public void open() {
    // Does nothing while a channel exists; close must run before a new channel can be opened.
    if (ports != null || !host.activeDocument() || !root() || !unlocked()) return;
    int epoch = host.documentEpoch();
    int token = ++generation;
    try {
      ports = host.web().createWebMessageChannel();
      if (ports == null || ports.length != 2) {
        ports = null;
        return;
      }
      // The callback runs on the main-looper handler, so receive and reply share state with open
      // and close on one thread.
      ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
        @Override
        public void onMessage(WebMessagePort port, WebMessage message) {
          if (active(port, epoch, token)) receive(port, message, epoch, token);
        }
      }, handler);
      // Port 1 is posted only to the fixed origin; the page replies over it.
      host.web().postWebMessage(new WebMessage(
          "{\"type\":\"ghost_native_guardian_bridge\",\"version\":1}",
          new WebMessagePort[] { ports[1] }), Uri.parse("https://messenger.example"));
    } catch (RuntimeException exception) {
      close();
    }
  }

  public void close() {
    // Bumping first invalidates callbacks and worker results still in flight, since their token no
    // longer matches.
    generation++;
    WebMessagePort[] closing = ports;
    ports = null;
    Thread localScanner = scanner;
    // An interrupted scan still posts back, but active then fails and no reply is sent.
    if (localScanner != null) localScanner.interrupt();
    if (closing != null) for (WebMessagePort port : closing) {
      try { port.close(); } catch (RuntimeException ignored) {}
    }
  }

  private static boolean exact(JSONObject object, String... names) {
    // True only when the keys are exactly the given names; with no names it needs an empty object,
    // so payload {} passes and {"a":1} fails.
    if (object == null || object.length() != names.length) return false;
    for (String name : names) if (!object.has(name)) return false;
    return true;
  }

  private void receive(WebMessagePort port, WebMessage message, int epoch, int token) {
    if (message == null) return;
    String requestId = "";
    String action = "";
    try {
      // Null or over-512-character data is dropped without a reply.
      if (message.getData() == null || message.getData().length() > 512) return;
      // Messages that try to hand over further ports are rejected outright.
      WebMessagePort[] arrivedPorts = message.getPorts();
      if (arrivedPorts != null && arrivedPorts.length > 0) {
        for (WebMessagePort arrived : arrivedPorts) {
          try { arrived.close(); } catch (RuntimeException ignored) {}
        }
        return;
      }
      JSONObject entry = new JSONObject(message.getData());
      requestId = entry.optString("requestId", "");
      action = entry.optString("action", "");
      // With a bad id or unknown action no reply is possible, so the message is ignored.
      if (!GhostPushPayload.uuid(requestId) || !ACTIONS.contains(action)) return;
      if (!exact(entry, "type", "version", "requestId", "action", "payload")
          || !(entry.get("version") instanceof Integer) || entry.getInt("version") != 1
          || !"ghost_native_guardian_request".equals(entry.getString("type"))
          || !(entry.get("payload") instanceof JSONObject)
          || !exact(entry.getJSONObject("payload"))) throw new IllegalArgumentException("INVALID_REQUEST");
      if (!active(port, epoch, token)) throw new IllegalArgumentException("CANCELLED");
      if ("status".equals(action)) {
        reply(port, epoch, token, requestId, action, new JSONObject().put("version", 1).put("supported", true)
            .put("scope", "visible_launchers"), null);
        return;
      }
      // The gesture is spent before the busy and rate checks, so a BUSY or TRY_LATER answer still
      // uses it.
      if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
      host.consumeUserGesture();
      if (scanning) throw new IllegalArgumentException("BUSY");
      long now = SystemClock.uptimeMillis();
      // For example lastScanAt 10000 and now 12500 give 2500 < 3000, so TRY_LATER; lastScanAt
      // moves only when a scan starts.
      if (now - lastScanAt < 3_000) throw new IllegalArgumentException("TRY_LATER");
      lastScanAt = now;
      scanning = true;
      String finalRequestId = requestId;
      String finalAction = action;
      // The scan runs off the main thread; its result is delivered back on the handler.
      Thread worker = new Thread(() -> {
        JSONObject result = null;
        // Stays UNAVAILABLE with a null result if the scanner throws any exception.
        String error = "UNAVAILABLE";
        try {
          result = GhostGuardianNativeScanner.run(host.activity());
          error = null;
        } catch (Exception ignored) {}
        JSONObject finalResult = result;
        String finalError = error;
        // State is reset on the main thread whether or not the channel is still active.
        handler.post(() -> {
          scanner = null;
          scanning = false;
          if (active(port, epoch, token)) {
            reply(port, epoch, token, finalRequestId, finalAction, finalResult, finalError);
          }
        });
      }, "GhostGuardianLocalScan");
      worker.setDaemon(true);
      scanner = worker;
      worker.start();
    } catch (Exception exception) {
      String error = exception.getMessage();
      // Any other message, such as a JSON parse error, is reported as INVALID_REQUEST.
      if (!java.util.Arrays.asList("INVALID_REQUEST", "CANCELLED", "GESTURE_REQUIRED",
          "BUSY", "TRY_LATER").contains(error)) error = "INVALID_REQUEST";
      reply(port, epoch, token, requestId, action, null, error);
    }
  }

  private void reply(WebMessagePort port, int epoch, int token, String requestId,
                     String action, JSONObject data, String error) {
    if (!GhostPushPayload.uuid(requestId) || !ACTIONS.contains(action)
        || !active(port, epoch, token)) return;
    try {
      JSONObject envelope = new JSONObject().put("type", "ghost_native_guardian_result")
          .put("version", 1).put("requestId", requestId).put("action", action)
          .put("ok", error == null);
      if (error == null) envelope.put("data", data); else envelope.put("error", error);
      String encoded = envelope.toString();
      // An envelope over 18000 characters is treated as a failure, and the catch below closes the
      // channel.
      if (encoded.length() > 18_000) throw new IllegalArgumentException("INVALID_REQUEST");
      port.postMessage(new WebMessage(encoded));
    } catch (Exception exception) {
      // Any send failure tears down the whole channel; the page needs a new bridge message to
      // continue.
      close();
    }
  }
}
