package com.milarel.android;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Hands the page one end of a message channel and answers "status", "check" and "install"
 * requests on the other end; network work runs on worker threads, every state change and reply on
 * the main looper.
 */
public final class GhostNativeUpdateBridge {
  private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("status", "check", "install"));
  private static final Set<String> ERRORS = new HashSet<>(Arrays.asList(
      "INVALID_REQUEST", "CANCELLED", "BUSY", "NOT_READY", "GESTURE_REQUIRED", "UNAVAILABLE"));
  /**
   * The manifest body is capped at 16 KiB (16,384 bytes).
   */
  private static final int MAX_MANIFEST_BYTES = 16 * 1024;
  private final GhostNativePushBridge.Host host;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WebMessagePort[] ports;
  private int generation;
  // One of idle, checking, available, downloading, ready, installing.
  private String state = "idle";
  // Read by the download's Cancellation on its worker thread.
  private volatile GhostUpdatePolicy.Release release;
  /**
   * Written on the main thread and read by worker threads and their posted results.
   */
  private volatile boolean destroyed;
  /**
   * The release the file on disk was downloaded for. With downloadStartedAt and downloadSdk, it
   * goes to currentDownload at handoff.
   */
  private GhostUpdatePolicy.Release downloaded;
  private long downloadStartedAt;
  private int downloadSdk;
  /**
   * Set once the installer intent has started. open() uses it to turn "installing" back into
   * "ready".
   */
  private boolean prompting;

  public GhostNativeUpdateBridge(GhostNativePushBridge.Host host) {
    this.host = host;
  }

  // Only the bare root document of the trusted origin may use the bridge.
  private boolean root() {
    if (host.web() == null) return false;
    try {
      Uri url = Uri.parse(host.web().getUrl());
      String path = url.getEncodedPath();
      return "https".equals(url.getScheme()) && "messenger.example".equals(url.getHost())
          && url.getUserInfo() == null
          && (url.getPort() == -1 || url.getPort() == 443)
          && ("/".equals(path) || "".equals(path));
    } catch (RuntimeException exception) {
      return false;
    }
  }

  private boolean active(WebMessagePort port, int epoch, int token) {
    // Unlike the overlay bridge, this also needs a foreground page that still sits at the root
    // URL, so a paused page gets no replies.
    return ports != null && ports[0] == port && generation == token
        && host.documentEpoch() == epoch && host.activeDocument() && root();
  }

  public void open() {
    if (ports != null || !host.activeDocument() || !root()) return;
    // The page is in front again, so an installer prompt started earlier is no longer showing; the
    // verified file stays ready for another install.
    if (prompting) {
      prompting = false;
      state = "ready";
    }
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
          "{\"type\":\"ghost_native_update_bridge\",\"version\":1}",
          new WebMessagePort[] { ports[1] }), Uri.parse("https://messenger.example"));
    } catch (RuntimeException exception) {
      close();
    }
  }

  // A running check or download goes on; its result updates the state but reaches no page.
  public void close() {
    generation++;
    WebMessagePort[] closing = ports;
    ports = null;
    if (closing != null) for (WebMessagePort port : closing) {
      try { port.close(); } catch (RuntimeException ignored) {}
    }
  }

  public void destroy() {
    // The download's Cancellation throws at its next read once destroyed is set.
    destroyed = true;
    close();
    // Only an in-progress file is removed; a "ready" file is kept.
    if ("downloading".equals(state)) file().delete();
  }

  private File file() {
    return new File(new File(host.activity().getCacheDir(), "updates"), "update.apk");
  }

  private static boolean exact(JSONObject object, String... names) {
    if (object == null || object.length() != names.length) return false;
    for (String name : names) if (!object.has(name)) return false;
    return true;
  }

  private JSONObject status() throws Exception {
    // supported is false in a store build. release appears only after a check has found one.
    JSONObject data = new JSONObject().put("version", 1)
        .put("supported", !BuildConfig.GHOST_GALAXY_STORE)
        .put("versionCode", BuildConfig.VERSION_CODE).put("versionName", BuildConfig.VERSION_NAME)
        .put("state", state);
    GhostUpdatePolicy.Release found = release;
    if (found != null) {
      data.put("release", new JSONObject().put("versionName", found.versionName).put("bytes", found.bytes));
    }
    return data;
  }

  private void receive(WebMessagePort port, WebMessage message, int epoch, int token) {
    if (message == null) return;
    String requestId = "";
    String action = "";
    try {
      if (message.getData() == null || message.getData().length() > 512) return;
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
      if (!GhostPushPayload.uuid(requestId) || !ACTIONS.contains(action)) return;
      if (!exact(entry, "type", "version", "requestId", "action", "payload")
          || !(entry.get("version") instanceof Integer) || entry.getInt("version") != 1
          || !"ghost_native_update_request".equals(entry.getString("type"))
          || !(entry.get("payload") instanceof JSONObject)
          || !exact(entry.getJSONObject("payload"))) throw new IllegalArgumentException("INVALID_REQUEST");
      if (!active(port, epoch, token)) throw new IllegalArgumentException("CANCELLED");
      if ("status".equals(action)) {
        reply(port, epoch, token, requestId, action, status(), null);
        return;
      }
      // In a store build the store updates the app.
      if (BuildConfig.GHOST_GALAXY_STORE) throw new IllegalArgumentException("NOT_READY");
      if (!host.recentUserGesture()) throw new IllegalArgumentException("GESTURE_REQUIRED");
      // The tap is consumed before the state checks, so a BUSY answer still uses it up.
      host.consumeUserGesture();
      if ("check".equals(action)) {
        // A new check may replace a found release but never overlap a check, download or install.
        if (!"idle".equals(state) && !"available".equals(state)) throw new IllegalArgumentException("BUSY");
        check(port, epoch, token, requestId, action);
      } else if ("ready".equals(state)) {
        handoff(port, epoch, token, requestId, action);
      } else {
        if (!"idle".equals(state) && !"available".equals(state)) throw new IllegalArgumentException("BUSY");
        // install needs a release from an earlier successful check.
        if (release == null) throw new IllegalArgumentException("NOT_READY");
        download(port, epoch, token, requestId, action);
      }
    } catch (Exception exception) {
      String error = exception.getMessage();
      if (!ERRORS.contains(error)) error = "INVALID_REQUEST";
      reply(port, epoch, token, requestId, action, null, error);
    }
  }

  private static HttpsURLConnection connect(String url) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
    // Redirects are not followed. A 3xx answer is not 200, so the request fails.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(10_000);
    connection.setReadTimeout(20_000);
    // Any status other than 200 throws, after the connection is closed.
    if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
      connection.disconnect();
      throw new IllegalStateException();
    }
    return connection;
  }

  private static Map<String, Object> manifest() throws Exception {
    HttpsURLConnection connection = connect(GhostUpdatePolicy.freshManifestUrl());
    try (InputStream input = connection.getInputStream();
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      for (int read; (read = input.read(buffer)) != -1; ) {
        // The size is checked before writing. For example, 14,000 bytes held plus 4,096 read is
        // 18,096, which is over 16,384 and throws.
        if (output.size() + read > MAX_MANIFEST_BYTES) throw new IllegalStateException();
        output.write(buffer, 0, read);
      }
      // The top-level JSON object is copied into a Map for GhostUpdatePolicy.parse.
      JSONObject json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, json.get(key));
      }
      return map;
    } finally {
      connection.disconnect();
    }
  }

  private void check(WebMessagePort port, int epoch, int token, String requestId, String action) {
    // Set on the main thread before the worker starts, so a second check meanwhile gets BUSY.
    state = "checking";
    Thread worker = new Thread(() -> {
      GhostUpdatePolicy.Release found = null;
      // A refused manifest or a network failure both end as UNAVAILABLE.
      String error = "UNAVAILABLE";
      try {
        found = GhostUpdatePolicy.parse(manifest(), BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT);
        error = null;
      } catch (Exception ignored) {}
      GhostUpdatePolicy.Release finalFound = found;
      String finalError = error;
      handler.post(() -> {
        if (destroyed) return;
        // A failed check keeps any earlier release, and state reflects whichever release is known.
        if (finalError == null) release = finalFound;
        state = release != null ? "available" : "idle";
        try {
          reply(port, epoch, token, requestId, action, finalError == null ? status() : null, finalError);
        } catch (Exception ignored) {}
      });
    }, "GhostUpdateCheck");
    // Daemon threads never keep the process alive.
    worker.setDaemon(true);
    worker.start();
  }

  private void download(WebMessagePort port, int epoch, int token, String requestId, String action) {
    // Captured so the cancellation can tell when a later check has replaced release.
    GhostUpdatePolicy.Release expected = release;
    File file = file();
    state = "downloading";
    downloaded = expected;
    downloadStartedAt = SystemClock.elapsedRealtime();
    downloadSdk = Build.VERSION.SDK_INT;
    Thread worker = new Thread(() -> {
      boolean done = false;
      try {
        file.getParentFile().mkdirs();
        HttpsURLConnection connection = connect(expected.apkUrl);
        try (InputStream input = connection.getInputStream();
             OutputStream output = new FileOutputStream(file)) {
          // The copy stops as soon as the bridge is destroyed or release no longer matches this
          // download.
          GhostUpdateDownload.copyAndVerify(input, output, expected, () -> {
            if (destroyed || release != expected) throw new IllegalStateException("CANCELLED");
          });
          done = true;
        } finally {
          connection.disconnect();
        }
      } catch (Exception ignored) {}
      // A partial or unverified file is deleted on the worker, before the result is posted.
      if (!done) file.delete();
      boolean finalDone = done;
      handler.post(() -> {
        if (destroyed) return;
        if (!finalDone) {
          state = release != null ? "available" : "idle";
          reply(port, epoch, token, requestId, action, null, "UNAVAILABLE");
          return;
        }
        // A finished download waits as "ready" when its page is gone; the next install hands it
        // over.
        state = "ready";
        // The handoff happens only while the requesting page is still current; otherwise the file
        // waits as "ready".
        if (active(port, epoch, token)) handoff(port, epoch, token, requestId, action);
      });
    }, "GhostUpdateDownload");
    worker.setDaemon(true);
    worker.start();
  }

  private void handoff(WebMessagePort port, int epoch, int token, String requestId, String action) {
    File file = file();
    try {
      PackageManager manager = host.activity().getPackageManager();
      // GhostUpdatePolicy.currentDownload decides from these values whether the file still counts.
      // A refusal ends in UNAVAILABLE and deletes the file.
      if (!GhostUpdatePolicy.currentDownload(release, downloaded, downloadStartedAt,
          SystemClock.elapsedRealtime(), Build.VERSION.SDK_INT, downloadSdk, prompting)) {
        throw new IllegalStateException();
      }
      // Each signer certificate of the archive is hashed with SHA-256 into hex for the policy
      // check.
      PackageInfo info = manager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
      Signature[] signers = info.signingInfo.getApkContentsSigners();
      String[] digests = new String[signers.length];
      for (int index = 0; index < signers.length; index++) {
        digests[index] = GhostUpdateDownload.hex(
            MessageDigest.getInstance("SHA-256").digest(signers[index].toByteArray()));
      }
      // The update owner exists only from API 34. Earlier it is null, which counts as no other
      // owner.
      String owner = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
          ? manager.getInstallSourceInfo(GhostUpdatePolicy.PACKAGE).getUpdateOwnerPackageName() : null;
      if (!GhostUpdatePolicy.archive(release, info.packageName, info.getLongVersionCode(),
          info.versionName, info.applicationInfo.minSdkVersion,
          owner != null && !GhostUpdatePolicy.PACKAGE.equals(owner), digests)) {
        throw new IllegalStateException();
      }
      // Without the install permission the user goes to its setting first; the file stays ready.
      if (!manager.canRequestPackageInstalls()) {
        host.activity().startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + GhostUpdatePolicy.PACKAGE)));
        reply(port, epoch, token, requestId, action, status(), null);
        return;
      }
      // A content URI with a read grant lets the installer read the file from this app's cache.
      Intent install = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(GhostUpdateFileProvider.getUriForFile(host.activity(),
              "com.milarel.android.updates", file), "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      host.activity().startActivity(install);
      // These are set only after startActivity returns; if it throws, the catch deletes the file
      // instead.
      prompting = true;
      state = "installing";
      reply(port, epoch, token, requestId, action, status(), null);
    } catch (Exception exception) {
      // Any failure here discards the file and falls back to "available" or "idle".
      file.delete();
      state = release != null ? "available" : "idle";
      reply(port, epoch, token, requestId, action, null, "UNAVAILABLE");
    }
  }

  private void reply(WebMessagePort port, int epoch, int token, String requestId,
                     String action, JSONObject data, String error) {
    // Stale or unreplyable requests send nothing.
    if (!GhostPushPayload.uuid(requestId) || !ACTIONS.contains(action)
        || !active(port, epoch, token)) return;
    try {
      JSONObject envelope = new JSONObject().put("type", "ghost_native_update_result")
          .put("version", 1).put("requestId", requestId).put("action", action)
          .put("ok", error == null);
      if (error == null) envelope.put("data", data); else envelope.put("error", error);
      port.postMessage(new WebMessage(envelope.toString()));
    } catch (Exception exception) {
      close();
    }
  }
}
