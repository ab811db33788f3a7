/*
 * Opens a message channel between the app and a loaded web page, and turns validated share
 * requests from that page into Android share intents. open() creates the channel, keeps one port,
 * and posts the other to the page with a capability message. Each incoming message goes through
 * receive(), which checks the JSON shape, the payload format and a recent user gesture before it
 * starts an activity. reply() then answers on the same port. The ports, a generation counter and
 * the host's document epoch decide whether a callback still belongs to the current page; close()
 * ends it.
 */
package com.milarel.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Works from the main thread. The web view, activity and gesture state come from the host.
 */
public final class GhostNativeShareBridge {
    private final GhostNativePushBridge.Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the two ports while a channel is open, and null otherwise. Index 0 stays native; index
     * 1 is sent to the page.
     */
    private WebMessagePort[] ports;
    /**
     * Raised by each open() and close(), so callbacks from an earlier channel fail active() and
     * are ignored.
     */
    private int generation;

    public GhostNativeShareBridge(GhostNativePushBridge.Host host) {
        this.host = host;
    }

    /**
     * True only for https on messenger.example at the default port, with no user info and an empty or
     * "/" path; any parse failure counts as not root.
     */
    private boolean root() {
        WebView web = host.web();
        if (web == null) return false;
        try {
            Uri uri = Uri.parse(web.getUrl());
            String path = uri.getEncodedPath();
            return "https".equals(uri.getScheme())
                    && "messenger.example".equals(uri.getHost())
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getUserInfo() == null
                    && ("/".equals(path) || "".equals(path));
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * A message is handled only if it arrived on the current native port, within the same open()
     * call and page epoch, while the document is still active and at the root URL. If any of these
     * changes, the work stops.
     */
    private boolean active(WebMessagePort port, int epoch, int local) {
        return ports != null && ports[0] == port && generation == local
                && host.documentEpoch() == epoch && host.activeDocument() && root();
    }

    public void open() {
        // open() does nothing while a channel already exists, so calling it twice keeps the first
        // channel.
        if (ports != null || !host.activeDocument() || !root()) return;
        int epoch = host.documentEpoch();
        // Both the epoch and the generation are captured in the callback, so a later close() or
        // page change turns that callback off.
        int local = ++generation;
        try {
            ports = host.web().createWebMessageChannel();
            // A missing or wrong-sized channel leaves ports null, so a later open() can retry.
            if (ports == null || ports.length != 2) { ports = null; return; }
            ports[0].setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                @Override public void onMessage(WebMessagePort port, WebMessage message) {
                    if (active(port, epoch, local)) receive(port, message, epoch, local);
                }
            }, handler);
            String capability = "{\"type\":\"ghost_native_share_bridge\",\"version\":1,"
                    + "\"capabilities\":[\"share_invite\",\"share_contact\",\"share_radio\"]}";
            // The page's port travels inside the capability message. The target origin limits
            // delivery to that one HTTPS origin.
            host.web().postWebMessage(new WebMessage(capability, new WebMessagePort[]{ports[1]}),
                    Uri.parse("https://messenger.example"));
        } catch (RuntimeException ex) {
            // Any failure in setup runs close(), which releases whichever ports were created and
            // raises the generation.
            close();
        }
    }

    public void close() {
        // The generation is raised even when no channel is open, which still cancels callbacks
        // that are pending.
        generation++;
        WebMessagePort[] oldPorts = ports;
        ports = null;
        if (oldPorts == null) return;
        for (WebMessagePort port : oldPorts) {
            try { port.close(); } catch (RuntimeException ignored) {}
        }
    }

    private static boolean exact(JSONObject object, String... names) {
        // The object must have exactly the listed keys. For example, {"invite":"x","extra":1} has
        // two keys against one name, so the check is false.
        if (object == null || object.length() != names.length) return false;
        for (String name : names) if (!object.has(name)) return false;
        return true;
    }

    private static Intent target(String text, String clientPackage) {
        // Setting the package sends the intent only to that client app and skips the system
        // chooser.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(clientPackage)
                .putExtra(Intent.EXTRA_TEXT, text);
    }

    private boolean installed(Intent intent) {
        return host.activity().getPackageManager().resolveActivity(intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY)) != null;
    }

    private void receive(WebMessagePort port, WebMessage message, int epoch, int local) {
        // The error starts out set, so it is cleared only on the success paths that actually start
        // an activity.
        String requestId = "", action = "", error = "WHATSAPP_UNAVAILABLE";
        try {
            // Empty or oversized data, data longer than 1024 chars, is dropped with no reply.
            if (message == null || message.getData() == null || message.getData().length() > 1024) return;
            WebMessagePort[] attached = message.getPorts();
            if (attached != null && attached.length > 0) {
                // Requests carrying transferred ports are rejected without a reply
                for (WebMessagePort attachedPort : attached) {
                    try { attachedPort.close(); } catch (RuntimeException ignored) {}
                }
                return;
            }
            JSONObject request = new JSONObject(message.getData());
            requestId = request.optString("requestId", "");
            // A requestId that fails the UUID check gets no reply, since reply() could not address
            // a response to it.
            if (!GhostPushPayload.uuid(requestId)) return;
            action = request.optString("action", "");
            // Every reject here throws, and the catch below turns it into an INVALID_REQUEST
            // reply. The requestId and action are already recorded at this point.
            if (!exact(request, "type", "version", "requestId", "action", "payload")
                    || !(request.get("version") instanceof Integer) || request.getInt("version") != 1
                    || !("ghost_native_share_request".equals(request.get("type")))
                    || !("share_invite".equals(action) || "share_contact".equals(action) || "share_radio".equals(action))
                    || !(request.get("payload") instanceof JSONObject)) {
                throw new IllegalArgumentException("INVALID_REQUEST");
            }
            JSONObject payload = request.getJSONObject("payload");
            if ("share_radio".equals(action)) {
                if (!exact(payload, "invite")
                        || (!(payload.get("invite") instanceof String)
                            || !payload.getString("invite").matches("GR1\\.[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}\\.[A-Za-z0-9_-]{43}"))) {
                    throw new IllegalArgumentException("INVALID_REQUEST");
                }
                // The gesture is checked only after the payload is valid, and it is consumed
                // before the activity starts. An invalid request leaves the gesture usable, and
                // one gesture allows only one share.
                if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
                host.consumeUserGesture();
                String radioText = "Convite para um rádio seguro Ghost Rádio\nhttps://portal.example/radio.html#invite="
                        + payload.getString("invite") + "\nUso único: confirme no aplicativo Ghost Rádio.";
                host.activity().startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT, radioText), "Compartilhar rádio seguro"));
                error = null;
            } else if ("share_contact".equals(action)) {
                if (!exact(payload, "token")
                        || (!(payload.get("token") instanceof String)
                            || !payload.getString("token").matches("CT1\\.[A-Za-z0-9_-]{74}"))) {
                    throw new IllegalArgumentException("INVALID_REQUEST");
                }
                if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
                host.consumeUserGesture();
                String contactText = "Convite de contato protegido do Ghost Chat\n"
                        + "https://portal.example/#contato=" + payload.getString("token")
                        + "\nAbra o aplicativo para confirmar.";
                host.activity().startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain").putExtra(Intent.EXTRA_TEXT, contactText),
                        "Compartilhar contato Ghost Chat"));
                error = null;
            } else {
                if (!exact(payload, "invite")) throw new IllegalArgumentException("INVALID_REQUEST");
                if (!(payload.get("invite") instanceof String)
                        || !GhostInviteSharePolicy.invite(payload.getString("invite"))) {
                    throw new IllegalArgumentException("INVALID_REQUEST");
                }
                if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
                host.consumeUserGesture();
                // This branch takes the share_invite action: the invite is checked and turned into
                // text by the policy class, then aimed at two fixed client packages.
                String text = GhostInviteSharePolicy.text(payload.getString("invite"));
                Intent consumer = target(text, "com.whatsapp");
                Intent business = target(text, "com.whatsapp.w4b");
                boolean consumerAvailable = installed(consumer);
                boolean businessAvailable = installed(business);
                // When neither package resolves, the error is WHATSAPP_UNAVAILABLE and no activity
                // is started.
                if (!consumerAvailable && !businessAvailable) {
                    throw new IllegalArgumentException("WHATSAPP_UNAVAILABLE");
                }
                // With exactly one client installed, that app is opened directly. With both
                // installed, a chooser is shown that lists the second one as an extra initial
                // intent.
                Intent chosen = consumerAvailable ? consumer : business;
                if (consumerAvailable && businessAvailable) {
                    chosen = Intent.createChooser(consumer, "Compartilhar convite no WhatsApp")
                            .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{business});
                }
                host.activity().startActivity(chosen);
                error = null;
            }
        } catch (ActivityNotFoundException | SecurityException ex) {
            // Launch failures report SHARE_UNAVAILABLE for the contact and radio shares, and keep
            // the default code for the invite share.
            error = "share_contact".equals(action) || "share_radio".equals(action)
                    ? "SHARE_UNAVAILABLE" : "WHATSAPP_UNAVAILABLE";
        } catch (Exception ex) {
            String code = ex.getMessage();
            // Only the two codes thrown on purpose pass through. Other exceptions, such as JSON
            // parse errors, become INVALID_REQUEST.
            error = "GESTURE_REQUIRED".equals(code) || "WHATSAPP_UNAVAILABLE".equals(code) ? code : "INVALID_REQUEST";
        }
        reply(port, epoch, local, requestId, action, error);
    }

    private void reply(WebMessagePort port, int epoch, int local, String requestId, String action, String error) {
        // The same checks run again before replying. If the page changed during handling, the
        // result is dropped instead of going to a new document.
        if (!GhostPushPayload.uuid(requestId) || !("share_invite".equals(action) || "share_contact".equals(action) || "share_radio".equals(action))
                || !active(port, epoch, local)) return;
        try {
            JSONObject result = new JSONObject().put("type", "ghost_native_share_result").put("version", 1)
                    .put("requestId", requestId).put("action", action).put("ok", error == null);
            // A success reply carries data {version:1, opened:true}; a failure reply carries only
            // the error code.
            if (error == null) result.put("data", new JSONObject().put("version", 1).put("opened", true));
            else result.put("error", error);
            // Any failure to build or post the reply closes the whole channel.
            port.postMessage(new WebMessage(result.toString()));
        } catch (Exception ex) { close(); }
    }
}
