/*
 * Parses a JSON proof request, checks its nested signing payload and its expiry, then answers it
 * with a hardware-backed key attestation and a signature over that payload. parseRequest builds a
 * Request whose deadline is held on both the wall clock and the elapsed-time clock. A Generation
 * built from that Request runs generate on one worker thread, while cancel may be called from
 * another thread to stop it. generate creates a fresh EC key in the Android keystore under a
 * unique alias, with the request challenge as its attestation challenge. It then checks the key's
 * security level and certificate chain, signs the payload, and deletes the key in every case.
 * ACTIVE_ALIASES is shared by all generations, so one run's sweep of leftover keys skips the keys
 * of runs still in progress.
 */
package com.milarel.android;

import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Enumeration;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class NativeRoomProof {
    public static final int VERSION = 1;
    public static final int MAX_REQUEST_CHARS = 4096;
    /**
     * No request may expire more than 60,000 ms ahead, and the elapsed-time deadline is capped at
     * this value too.
     */
    public static final long MAX_LIFETIME_MS = 60_000;
    private static final String PURPOSE = "GHOST_PROTECTED_ENTRY";
    private static final String ORIGIN = "https://messenger.example";
    /**
     * Unpadded URL-safe base64 without line breaks, used both to decode the challenge and to
     * encode the signature.
     */
    private static final int URL_BASE64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    /**
     * Every key made here starts with this prefix, which the sweep in generate uses to find
     * leftover keys.
     */
    private static final String ALIAS_PREFIX = "ghost_room_v1_";
    private static final String ATTESTATION_EXTENSION = "1.3.6.1.4.1.11129.2.1.17";
    /** Aliases of the generations now running, whose keys the leftover sweep must not delete. */
    private static final Set<String> ACTIVE_ALIASES = ConcurrentHashMap.newKeySet();

    /**
     * The code is one of invalid_request, expired, cancelled, hardware_unsupported or
     * proof_failed, as thrown in this class.
     */
    public static final class Failure extends Exception {
        public final String code;
        Failure(String code) { super(code); this.code = code; }
    }

    public static final class Request {
        public final String requestId, challenge, signingPayload;
        public final long expiresAt;
        public final long elapsedDeadline;
        private final byte[] challengeBytes;

        /**
         * elapsedDeadline is the elapsed-time clock now plus the smaller of 60,000 ms and the
         * wall-clock time left. For an expiresAt 45,000 ms ahead, it lies 45,000 ms ahead on the
         * elapsed clock, so setting the wall clock back cannot extend the request.
         */
        private Request(String requestId, String challenge, String signingPayload, long expiresAt, byte[] challengeBytes) {
            this.requestId = requestId; this.challenge = challenge; this.signingPayload = signingPayload;
            this.expiresAt = expiresAt; this.challengeBytes = challengeBytes;
            this.elapsedDeadline = SystemClock.elapsedRealtime()
                + Math.min(MAX_LIFETIME_MS, expiresAt - System.currentTimeMillis());
        }

        /**
         * Either clock reaching its limit ends the request.
         */
        public void checkDeadline() throws Failure {
            if (System.currentTimeMillis() >= expiresAt || SystemClock.elapsedRealtime() >= elapsedDeadline)
                throw new Failure("expired");
        }

        /**
         * Never returns less than 1, even after the deadline has passed.
         */
        public long remainingMillis() { return Math.max(1, elapsedDeadline - SystemClock.elapsedRealtime()); }
    }

    public static final class Generation {
        private final Request request;
        /**
         * The prefix followed by a random UUID with its dashes removed, giving each generation a
         * distinct alias.
         */
        private final String alias = ALIAS_PREFIX + UUID.randomUUID().toString().replace("-", "");
        private volatile boolean cancelled;
        private volatile Thread worker;

        Generation(Request request) { this.request = request; }

        /**
         * Reads worker once, so a concurrent finally that clears the field cannot leave a null to
         * interrupt. The flag alone still stops the run at its next checkActive, even if no thread
         * has been recorded yet.
         */
        public void cancel() { cancelled = true; Thread current = worker; if (current != null) current.interrupt(); }

        /**
         * Expiry is checked first, so a request that is both expired and cancelled reports
         * expired.
         */
        private void checkActive() throws Failure {
            request.checkDeadline();
            if (cancelled || Thread.currentThread().isInterrupted()) throw new Failure("cancelled");
        }

        public JSONObject generate() throws Failure {
            // The worker is recorded and the alias registered before the keystore is touched, so
            // cancel can interrupt this thread and a parallel sweep will not delete this key.
            worker = Thread.currentThread();
            ACTIVE_ALIASES.add(alias);
            KeyStore keyStore = null;
            // Errors before the key pair exists mean the device cannot provide an attested key.
            boolean keyGenerated = false;
            boolean completed = false;
            try {
                try {
                    checkActive();
                    keyStore = KeyStore.getInstance("AndroidKeyStore");
                    keyStore.load(null);
                    Enumeration<String> aliases = keyStore.aliases();
                    // Any key left by an earlier generation under the shared prefix is deleted
                    // before a new one is made; keys of generations still running are kept.
                    while (aliases.hasMoreElements()) {
                        checkActive();
                        String candidate = aliases.nextElement();
                        if (candidate.startsWith(ALIAS_PREFIX) && !ACTIVE_ALIASES.contains(candidate))
                            keyStore.deleteEntry(candidate);
                    }
                    KeyPairGenerator generator = KeyPairGenerator.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
                    // The key may only sign, using SHA-256 on P-256. It also carries a copy of the
                    // 32-byte challenge, which the keystore places in the attestation certificate.
                    KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                        KeyProperties.PURPOSE_SIGN).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256).setAttestationChallenge(request.challengeBytes.clone())
                        .setUserAuthenticationRequired(false);
                    generator.initialize(builder.build());
                    checkActive();
                    // Once this succeeds, later unexpected errors are reported as proof_failed
                    // instead of hardware_unsupported.
                    KeyPair keyPair = generator.generateKeyPair();
                    keyGenerated = true;
                    checkActive();
                    KeyInfo info = KeyFactory.getInstance(
                        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").getKeySpec(
                            keyPair.getPrivate(), KeyInfo.class);
                    // A key held only in software is refused; only the trusted-environment and
                    // StrongBox levels pass.
                    int securityLevel = info.getSecurityLevel();
                    if (securityLevel != KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                        && securityLevel != KeyProperties.SECURITY_LEVEL_STRONGBOX) {
                        throw new Failure("hardware_unsupported");
                    }
                    // The chain must hold 2 to 8 certificates, and its leaf must be an X.509
                    // certificate carrying the attestation extension.
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    if (chain == null || chain.length < 2 || chain.length > 8 || !(chain[0] instanceof X509Certificate)
                        || ((X509Certificate) chain[0]).getExtensionValue(ATTESTATION_EXTENSION) == null) {
                        throw new Failure("hardware_unsupported");
                    }
                    JSONArray certificates = new JSONArray();
                    int totalDer = 0;
                    // Each DER certificate may be at most 16 KiB, and the whole chain at most 64
                    // KiB. Certificates are sent as standard base64 without line breaks, while the
                    // signature uses the URL-safe form.
                    for (Certificate certificate : chain) {
                        byte[] der = certificate.getEncoded();
                        totalDer += der.length;
                        if (der.length > 16 * 1024 || totalDer > 64 * 1024) throw new Failure("hardware_unsupported");
                        certificates.put(Base64.encodeToString(der, Base64.NO_WRAP));
                    }
                    checkActive();
                    Signature signer = Signature.getInstance("SHA256withECDSA");
                    signer.initSign(keyPair.getPrivate());
                    // The signature covers the exact payload text that parseRequest validated,
                    // encoded as UTF-8.
                    signer.update(request.signingPayload.getBytes(StandardCharsets.UTF_8));
                    byte[] signature = signer.sign();
                    checkActive();
                    JSONObject proof = new JSONObject();
                    proof.put("version", VERSION); proof.put("certificateChain", certificates);
                    proof.put("signature", Base64.encodeToString(signature, URL_BASE64));
                    // Set only once the proof is fully built, so the finally block knows whether a
                    // successful result depends on the cleanup.
                    completed = true;
                    return proof;
                } catch (Failure error) {
                    throw error;
                } catch (Exception error) {
                    // An interrupt from cancel can surface as a keystore or crypto exception.
                    // Checking here reports it as cancelled or expired instead of as a hardware or
                    // proof error.
                    checkActive();
                    throw new Failure(keyGenerated ? "proof_failed" : "hardware_unsupported");
                }
            } finally {
                // Clears any pending interrupt so that it does not disturb the key deletion below.
                Thread.interrupted();
                boolean cleanupFailed = false;
                try {
                    // keyStore is still null when the run failed before loading it, so it is
                    // loaded here to attempt the deletion anyway.
                    if (keyStore == null) {
                        keyStore = KeyStore.getInstance("AndroidKeyStore");
                        keyStore.load(null);
                    }
                    keyStore.deleteEntry(alias);
                } catch (Exception error) {
                    cleanupFailed = true;
                }
                // Removing the alias only after the deletion attempt means a later sweep will
                // delete the key if this deletion failed.
                ACTIVE_ALIASES.remove(alias);
                worker = null;
                // A second clear drops any interrupt that cancel delivered during cleanup, so it
                // does not carry over to the thread's next task.
                Thread.interrupted();
                // A proof is only handed out once its temporary key has been removed.
                if (completed && cleanupFailed) throw new Failure("proof_failed");
            }
        }
    }

    private NativeRoomProof() {}

    /**
     * Checks the outer frame first, then the nested signing payload, which must match byte for
     * byte the one serialization this method rebuilds. Malformed or over-long input gives
     * invalid_request, and a past expiry gives expired.
     */
    public static Request parseRequest(String message) throws Failure {
        if (message == null || message.length() > MAX_REQUEST_CHARS) throw new Failure("invalid_request");
        try {
            JSONObject frame = object(message);
            requireKeys(frame, "type", "version", "requestId", "challenge", "signingPayload");
            if (!"ghost_native_proof".equals(string(frame, "type")) || !integer(frame, "version", VERSION))
                throw new Failure("invalid_request");
            String requestId = string(frame, "requestId"); if (!validRequestId(requestId)) throw new Failure("invalid_request");
            // 43 URL-safe base64 characters decode to exactly 32 bytes. Re-encoding and comparing
            // rejects any other spelling of the same bytes, such as one with stray low bits in its
            // final character.
            String challenge = string(frame, "challenge"); if (!challenge.matches("[A-Za-z0-9_-]{43}"))
                throw new Failure("invalid_request");
            byte[] challengeBytes = Base64.decode(challenge, URL_BASE64);
            if (challengeBytes.length != 32 || !challenge.equals(Base64.encodeToString(challengeBytes, URL_BASE64)))
                throw new Failure("invalid_request");
            String payload = string(frame, "signingPayload"); if (payload.length() > 1024) throw new Failure("invalid_request");
            JSONObject signed = object(payload);
            requireKeys(signed, "version", "purpose", "connectionId", "challenge", "expiresAt", "origin");
            if (!integer(signed, "version", VERSION) || !PURPOSE.equals(string(signed, "purpose"))
                || !ORIGIN.equals(string(signed, "origin")) || !challenge.equals(string(signed, "challenge")))
                throw new Failure("invalid_request");
            String connectionId = string(signed, "connectionId"); if (!connectionId.matches("[A-Za-z0-9_-]{1,128}"))
                throw new Failure("invalid_request");
            // Only Integer or Long pass, so a fractional or string expiry is invalid.
            Object expires = signed.get("expiresAt"); if (!(expires instanceof Long) && !(expires instanceof Integer))
                throw new Failure("invalid_request");
            long expiresAt = ((Number) expires).longValue();
            // The upper bound is 2^53 − 1, the largest integer a double holds exactly.
            if (expiresAt <= 0 || expiresAt > 9_007_199_254_740_991L) throw new Failure("invalid_request");
            // The payload is rebuilt from the checked values in a fixed key order and compared to
            // the original. Any extra whitespace, reordered key or escape sequence therefore makes
            // the request invalid, so the signed text is exactly the validated text. The
            // connectionId and challenge patterns allow no characters that would need escaping
            // here.
            String remarshalled = "{\"version\":" + VERSION + ",\"purpose\":\"" + PURPOSE + "\",\"connectionId\":\""
                + connectionId + "\",\"challenge\":\"" + challenge + "\",\"expiresAt\":" + expiresAt
                + ",\"origin\":\"" + ORIGIN + "\"}";
            if (!remarshalled.equals(payload)) throw new Failure("invalid_request");
            long now = System.currentTimeMillis();
            // With now at 1,000,000, an expiresAt of 1,000,000 is expired and 1,060,001 is too far
            // ahead, while 1,060,000 is accepted.
            if (expiresAt <= now) throw new Failure("expired");
            if (expiresAt - now > MAX_LIFETIME_MS) throw new Failure("invalid_request");
            Request request = new Request(requestId, challenge, payload, expiresAt, challengeBytes);
            // The Request constructor reads the clocks again, so this catches a deadline that
            // passed after the checks above.
            request.checkDeadline();
            return request;
        } catch (Failure error) {
            throw error;
        } catch (JSONException | IllegalArgumentException error) {
            throw new Failure("invalid_request");
        }
    }

    /**
     * Extracts only the requestId, so an error reply can name the request even when the rest of
     * the frame is invalid. Any problem yields an empty string instead of an exception.
     */
    public static String requestIdForError(String message) {
        if (message == null || message.length() > MAX_REQUEST_CHARS) return "";
        try {
            String requestId = string(object(message), "requestId");
            return validRequestId(requestId) ? requestId : "";
        } catch (JSONException | Failure error) {
            return "";
        }
    }

    private static boolean validRequestId(String value) {
        // Accepts only lowercase hex in UUID grouping, so uppercase letters or braces fail.
        return value.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    private static JSONObject object(String text) throws JSONException, Failure {
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        // nextClean returns the zero character only at the end of input, so trailing text, such as
        // a second object after the first, fails.
        if (!(value instanceof JSONObject) || tokener.nextClean() != '\0') throw new Failure("invalid_request");
        return (JSONObject) value;
    }

    private static String string(JSONObject object, String name) throws JSONException, Failure {
        Object value = object.get(name);
        if (!(value instanceof String)) throw new Failure("invalid_request");
        return (String) value;
    }

    private static boolean integer(JSONObject object, String name, int expected) throws JSONException {
        Object value = object.get(name);
        // A Double such as 1.0 fails even when it is numerically equal.
        return (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() == expected;
    }

    private static void requireKeys(JSONObject object, String... names) throws Failure {
        // Equal size plus every name being present means the key set is exactly the given names.
        if (object.length() != names.length) throw new Failure("invalid_request");
        for (String name : names) if (!object.has(name)) throw new Failure("invalid_request");
    }
}
