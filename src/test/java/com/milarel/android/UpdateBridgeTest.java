package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The update job through MainActivity: the test serves messenger.example's manifest and APK in
 * place of the server, and the page checks and installs over the update bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateBridgeTest {
    /**
     * The key for version 28's apkUrl, by host and path without the scheme, as SERVED is keyed.
     */
    private static final String APK = "messenger.example/downloads/messenger-android-1.0.0-private.28.apk";
    // What the server answers, by host and path (the manifest's random query is left out).
    private static final Map<String, byte[]> SERVED = new HashMap<>();

    static {
        // Once per JVM: https connections are answered from SERVED.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) {
                // Looked up once when the connection opens, so changing SERVED afterwards does not
                // change this connection's body.
                byte[] body = SERVED.get(url.getHost() + url.getPath());
                return new HttpsURLConnection(url) {
                    @Override public void connect() { connected = true; }
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                    @Override public String getCipherSuite() { return null; }
                    @Override public Certificate[] getLocalCertificates() { return null; }
                    @Override public Certificate[] getServerCertificates() { return null; }
                    // An unknown path answers 404 and its stream throws, as a missing file would.
                    @Override public int getResponseCode() { return body == null ? 404 : 200; }
                    @Override public InputStream getInputStream() throws FileNotFoundException {
                        if (body == null) throw new FileNotFoundException(url.toString());
                        return new ByteArrayInputStream(body);
                    }
                };
            }
        });
    }

    private static void manifest(long code, byte[] apk, String extra) throws Exception {
        StringBuilder sha = new StringBuilder();
        // Lowercase hex of SHA-256, two digits per byte.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02x", value));
        JSONObject manifest = new JSONObject().put("manifestVersion", 1).put("packageName", "com.milarel.android")
            .put("versionCode", code).put("versionName", "1.0.0-private." + code)
            .put("apkUrl", "https://messenger.example/downloads/messenger-android-1.0.0-private." + code + ".apk")
            .put("sha256", sha).put("bytes", apk.length).put("minSdk", 33)
            .put("certificateSha256", GhostUpdatePolicy.CERTIFICATE);
        // An extra field set to true, which is enough for check to answer UNAVAILABLE.
        if (extra != null) manifest.put(extra, true);
        SERVED.put("messenger.example/downloads/messenger-android-latest.json", manifest.toString().getBytes("UTF-8"));
    }

    /** A tap, then the page's request; waits for the reply that the worker's result brings. */
    private static JSONObject call(MainActivity activity, RoboWebMessagePort page, String action) throws Exception {
        AndroidHost.tap(activity);
        return new JSONObject(AndroidHost.answer(page, "{\"type\":\"ghost_native_update_request\",\"version\":1,\"requestId\":\""
            + UUID.randomUUID() + "\",\"action\":\"" + action + "\",\"payload\":{}}"));
    }

    @Test
    public void checkAnswersAvailableUpToDateOrRefused() throws Exception {
        MainActivity activity = AndroidHost.home();
        RoboWebMessagePort page = AndroidHost.port(activity, "ghost_native_update_bridge");
        byte[] apk = new byte[4096];
        manifest(28, apk, null);
        JSONObject available = call(activity, page, "check");
        assertEquals("available", available.getJSONObject("data").getString("state"));
        assertEquals("1.0.0-private.28", available.getJSONObject("data").getJSONObject("release").getString("versionName"));
        // Version 26 answers idle with no release, where 28 was available.
        manifest(26, apk, null);
        JSONObject upToDate = call(activity, page, "check");
        assertEquals("idle", upToDate.getJSONObject("data").getString("state"));
        assertFalse(upToDate.getJSONObject("data").has("release"));
        manifest(28, apk, "channel");
        assertEquals("UNAVAILABLE", call(activity, page, "check").getString("error"));
    }

    @Test
    public void installOfWrongApkOrSignerEndsInErrorWithNothingLeft() throws Exception {
        MainActivity activity = AndroidHost.home();
        RoboWebMessagePort page = AndroidHost.port(activity, "ghost_native_update_bridge");
        // The device allows this app's installs, and Android reads the archive as version 28 of this
        // package signed by a certificate that is not the pinned one.
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.setCanRequestPackageInstalls(true);
        packages.setInstallSourceInfo("com.milarel.android", null, null);
        File updates = new File(activity.getCacheDir(), "updates");
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.milarel.android";
        archive.setLongVersionCode(28);
        archive.versionName = "1.0.0-private.28";
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.minSdkVersion = 33;
        archive.signingInfo = new SigningInfo();
        shadowOf(archive.signingInfo).setSignatures(new Signature[] { new Signature(new byte[] { 1, 2, 3 }) });
        // The archive info is keyed to the path the update is downloaded to, so any download there
        // reads as version 28 with signature bytes {1, 2, 3}.
        packages.setPackageArchiveInfo(new File(updates, "update.apk").getPath(), archive);
        byte[] apk = new byte[4096];
        Arrays.fill(apk, (byte) 7);
        manifest(28, apk, null);
        assertEquals("available", call(activity, page, "check").getJSONObject("data").getString("state"));
        // Three failures: zero bytes that do not match the hash, one byte more than the manifest's
        // 4_096, and the right bytes from the wrong signer.
        for (byte[] served : new byte[][] { new byte[4096], Arrays.copyOf(apk, 4097), apk }) {
            SERVED.put(APK, served);
            assertEquals("UNAVAILABLE", call(activity, page, "install").getString("error"));
            String[] left = updates.list();
            // list() is null when the directory does not exist, which counts as nothing left.
            assertEquals(0, left == null ? 0 : left.length);
        }
        // No installer activity is started after any failure.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
