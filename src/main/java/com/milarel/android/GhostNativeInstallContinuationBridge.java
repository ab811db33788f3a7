/*
 * Runs the same kind of WebView channel for the page at the fixed HTTPS root, exposing a status
 * query and a retry of the install continuation through the three Host methods. open hands port 1
 * to the page with a hello message; receive validates each request on the main-looper handler and
 * answers through reply. Every answer is gated by active, which ties it to the generation token
 * and document epoch captured at open and to the root URL. close bumps the generation and closes
 * both ports.
 */
package com.milarel.android;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import org.json.JSONObject;

public final class GhostNativeInstallContinuationBridge {
  /**
   * retry returning false is reported to the page as TRY_LATER.
   */
  interface Host extends GhostNativePushBridge.Host {
    boolean supported();
    boolean running();
    boolean retry();
  }

  private final Host host;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebMessagePort[] ports;
  private int generation;

  GhostNativeInstallContinuationBridge(Host host) {
    this.host = host;
  }

  // Only the bare root document of the trusted origin may use the bridge.
  private boolean root() {
    if (host.web() == null) return false;
    try {
      Uri url = Uri.parse(host.web().getUrl());
      String path = url.getEncodedPath();
      // Same rule as in the guardian bridge: https, fixed host, default port, no user info, and an
      // empty or "/" path.
      return "https".equals(url.getScheme()) && "messenger.example".equals(url.getHost())
          && (url.getPort() == -1 || url.getPort() == 443) && url.getUserInfo() == null
          && ("/".equals(path) || "".equals(path));
    } catch (RuntimeException exception) {
      return false;
    }
  }

  private boolean active(WebMessagePort port, int epoch, int token) {
    // Rejects callbacks from an earlier channel or document and from pages navigated away from the
    // root.
    return ports != null && ports[0] == port && generation == token
        && host.documentEpoch() == epoch && host.activeDocument() && root();
  }

  void open() {
    // Does nothing while a channel is open; call close first to replace it.
    if (ports != null || !host.activeDocument() || !root()) return;
    int epoch = host.documentEpoch();
    int token = ++generation;
    try {
      ports = host.web().createWebMessageChannel();
      if (ports == null || ports.length != 2) {
        ports = null;
        return;
      }
      ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
        @Override
        public void onMessage(WebMessagePort port, WebMessage message) {
          if (active(port, epoch, token)) receive(port, message, epoch, token);
        }
      }, handler);
      host.web().postWebMessage(new WebMessage(
          "{\"type\":\"ghost_native_install_continuation_bridge\",\"version\":1}",
          new WebMessagePort[] { ports[1] }), Uri.parse("https://messenger.example"));
    } catch (RuntimeException exception) {
      close();
    }
  }

  void close() {
    // Incremented before clearing, so callbacks still queued for the old ports fail active.
    generation++;
    WebMessagePort[] closing = ports;
    ports = null;
    if (closing != null) for (WebMessagePort port : closing) {
      try { port.close(); } catch (RuntimeException ignored) {}
    }
  }

  private static boolean exact(JSONObject object, String... names) {
    // Requires exactly the named keys; with no names only an empty object passes.
    if (object == null || object.length() != names.length) return false;
    for (String name : names) if (!object.has(name)) return false;
    return true;
  }

  private void receive(WebMessagePort port, WebMessage message, int epoch, int token) {
    if (message == null) return;
    String requestId = "";
    String action = "";
    try {
      // Oversized or empty data is ignored with no reply.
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
      // A bad id or any action other than status or retry is ignored, since reply could not
      // address an answer.
      if (!GhostPushPayload.uuid(requestId) || (!"status".equals(action) && !"retry".equals(action))) return;
      if (!exact(entry, "type", "version", "requestId", "action", "payload")
          || !(entry.get("version") instanceof Integer) || entry.getInt("version") != 1
          || !"ghost_native_install_continuation_request".equals(entry.get("type"))
          || !(entry.get("payload") instanceof JSONObject)
          || !exact(entry.getJSONObject("payload"))) throw new IllegalArgumentException("INVALID_REQUEST");
      if ("status".equals(action)) {
        // Status needs no gesture and reports the host's current flags.
        reply(port, epoch, token, requestId, action,
            new JSONObject().put("version", 1).put("supported", host.supported())
                .put("running", host.running()), null);
        return;
      }
      // The order matters: the gesture is consumed before NOT_READY, BUSY and retry are checked,
      // so a refused retry still spends it.
      if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
      host.consumeUserGesture();
      if (!host.supported()) throw new IllegalArgumentException("NOT_READY");
      if (host.running()) throw new IllegalArgumentException("BUSY");
      if (!host.retry()) throw new IllegalArgumentException("TRY_LATER");
      reply(port, epoch, token, requestId, action,
          new JSONObject().put("version", 1).put("started", true), null);
    } catch (Exception exception) {
      String error = exception.getMessage();
      // Only these four codes pass through; anything else, such as a JSON parse error, becomes
      // INVALID_REQUEST.
      if (!"GESTURE_REQUIRED".equals(error) && !"NOT_READY".equals(error)
          && !"BUSY".equals(error) && !"TRY_LATER".equals(error)) error = "INVALID_REQUEST";
      reply(port, epoch, token, requestId, action, null, error);
    }
  }

  private void reply(WebMessagePort port, int epoch, int token, String requestId,
                     String action, JSONObject data, String error) {
    if (!GhostPushPayload.uuid(requestId) || (!"status".equals(action) && !"retry".equals(action))
        || !active(port, epoch, token)) return;
    try {
      JSONObject envelope = new JSONObject()
          .put("type", "ghost_native_install_continuation_result")
          .put("version", 1).put("requestId", requestId).put("action", action)
          .put("ok", error == null);
      if (error == null) envelope.put("data", data); else envelope.put("error", error);
      // If posting fails, the catch below closes the channel.
      port.postMessage(new WebMessage(envelope.toString()));
    } catch (Exception exception) {
      close();
    }
  }
}
