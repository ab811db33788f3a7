/*
 * Checks an update manifest, already decoded into a map, against fixed package, certificate, host,
 * size and SDK rules, and returns a Release only when its version code is newer than the installed
 * one. The later checks work on that same Release object. currentDownload accepts a download only
 * while it belongs to the active release and is still fresh. archive accepts a downloaded package
 * only when it matches that release. All members are static, and the class keeps no state of its
 * own.
 */
package com.milarel.android;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GhostUpdatePolicy {
    public static final String MANIFEST = "https://messenger.example/downloads/messenger-android-latest.json";
    public static final String PACKAGE = "com.milarel.android";
    public static final String CERTIFICATE = "f375f352b2640e4e7d70b0103fc2ab4617eb06a7c5380204c60bd73a609f0ee3";
    /**
     * 32 MiB, that is 33,554,432 bytes, the largest declared size parse accepts.
     */
    public static final long MAX_APK_BYTES = 32L * 1024L * 1024L;
    /**
     * Two hours, or 7,200,000 ms, the window used by fresh.
     */
    public static final long RELEASE_LIFETIME_MS = 2L * 60L * 60L * 1000L;
    /**
     * parse requires the manifest's key set to equal this set exactly, so a missing key or an
     * extra key fails.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList("manifestVersion", "packageName", "versionCode", "versionName", "apkUrl", "sha256", "bytes", "minSdk", "certificateSha256"));

    private GhostUpdatePolicy() {}

    /**
     * Appends a random UUID as a query so that each manifest check asks for a distinct URL.
     */
    public static String freshManifestUrl() {
        return MANIFEST + "?check=" + UUID.randomUUID().toString();
    }

    /**
     * Only Integer or Long pass. A missing key (null), a Double such as 1.0 or a string throws
     * IllegalArgumentException, which parse lets propagate.
     */
    private static long number(Object value) {
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new IllegalArgumentException();
        return ((Number) value).longValue();
    }

    private static String text(Object value) {
        if (!(value instanceof String)) throw new IllegalArgumentException();
        return (String) value;
    }

    /**
     * Throws IllegalArgumentException for any manifest that breaks a rule, and returns null for a
     * valid one that is not newer. For versionCode 42 the versionName must be 1.0.0-private.42,
     * and the APK URL must be the fixed download prefix plus that name and .apk. With
     * installedVersionCode 42 the result is null; with 41 it is a Release.
     */
    public static Release parse(Map<String, Object> manifest, long installedVersionCode, int sdkInt) {
        if (manifest == null || !FIELDS.equals(manifest.keySet()) || number(manifest.get("manifestVersion")) != 1 || !PACKAGE.equals(text(manifest.get("packageName"))) || !CERTIFICATE.equals(text(manifest.get("certificateSha256")))) throw new IllegalArgumentException();
        long code = number(manifest.get("versionCode")), bytes = number(manifest.get("bytes")), minSdk = number(manifest.get("minSdk"));
        String name = text(manifest.get("versionName")), url = text(manifest.get("apkUrl")), sha256 = text(manifest.get("sha256"));
        if (code < 1 || code > Integer.MAX_VALUE || bytes < 1024 || bytes > MAX_APK_BYTES || minSdk != 33 || sdkInt < minSdk || !name.equals("1.0.0-private." + code) || !sha256.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        String expectedUrl = "https://messenger.example/downloads/messenger-android-" + name + ".apk";
        if (!expectedUrl.equals(url)) throw new IllegalArgumentException();
        // After the exact string match, the URL is still parsed to confirm the scheme, host and
        // default port, and that it has no user info, query or fragment.
        try {
            URI uri = new URI(url);
            if (!"https".equals(uri.getScheme()) || !"messenger.example".equals(uri.getHost()) || uri.getPort() != -1 || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null) throw new IllegalArgumentException();
        } catch (URISyntaxException error) {
            throw new IllegalArgumentException();
        }
        // The int cast loses nothing because minSdk was already required to equal 33.
        return code > installedVersionCode ? new Release(code, name, url, sha256, bytes, (int) minSdk) : null;
    }

    /**
     * Compares releases by identity, so only the very Release object that parse returned counts. A
     * prompt in progress, an SDK change since enqueueing, or an age outside fresh rejects the
     * download.
     */
    public static boolean currentDownload(Release active, Release requested, long createdAt, long now, int currentSdk, int enqueuedSdk, boolean prompting) {
        return !prompting && active != null && active == requested && currentSdk == enqueuedSdk && fresh(createdAt, now);
    }

    /**
     * An archive reported as having an update owner is rejected, and so is any archive when no
     * release is active.
     */
    public static boolean archive(Release active, String packageName, long code, String name, int archiveMinSdk, boolean updateOwner, String[] digests) {
        // The archive must match the active release in package, code and name, its minSdk must
        // equal the release's minSdk, and it must have exactly one signer, the pinned certificate.
        return active != null && PACKAGE.equals(packageName) && code == active.versionCode && active.versionName.equals(name) && archiveMinSdk == active.minSdk && !updateOwner && trustedSigners(digests);
    }

    public static boolean trustedSigners(String[] digests) {
        // Several signers fail even when one of them matches.
        return digests != null && digests.length == 1 && CERTIFICATE.equals(digests[0]);
    }

    /**
     * A negative start fails, and so does a clock that reads earlier than the start. Starting at
     * 1,000 ms, the check passes until now reaches 7,200,999 and fails at 7,201,000.
     */
    public static boolean fresh(long startedAt, long now) {
        long age = now - startedAt;
        return startedAt >= 0 && age >= 0 && age < RELEASE_LIFETIME_MS;
    }

    public static final class Release {
        public final long versionCode;
        public final String versionName, apkUrl, sha256;
        public final long bytes;
        public final int minSdk;

        /**
         * Private, so a Release is only ever built by parse, after all of its checks have passed.
         */
        private Release(long versionCode, String versionName, String apkUrl, String sha256, long bytes, int minSdk) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
            this.bytes = bytes;
            this.minSdk = minSdk;
        }
    }
}
