package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Base64;

import com.milarel.android.keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class RoomProofTest {
    /**
     * 32 random bytes give 43 base64url characters without padding.
     */
    private static String challenge() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String payload(String challenge, long expiresAt) {
        return "{\"version\":1,\"purpose\":\"GHOST_PROTECTED_ENTRY\",\"connectionId\":\"room-1\",\"challenge\":\""
            + challenge + "\",\"expiresAt\":" + expiresAt + ",\"origin\":\"https://messenger.example\"}";
    }

    /** Posts a request as the page and waits for its reply, which the proof worker may send later. */
    private static JSONObject ask(RoboWebMessagePort port, String challenge, String payload) throws Exception {
        Thread.sleep(20); // lets an earlier proof's worker thread finish before the next request
        return new JSONObject(AndroidHost.answer(port, frame(challenge, payload)));
    }

    private static String frame(String challenge, String payload) throws Exception {
        return new JSONObject().put("type", "ghost_native_proof").put("version", 1)
            .put("requestId", "3f2a9c1e-7b4d-4e8f-a1c2-0123456789ab").put("challenge", challenge)
            .put("signingPayload", payload).toString();
    }

    /**
     * A generation from a request that expires 30_000 ms after now.
     */
    private static NativeRoomProof.Generation generation() throws Exception {
        String challenge = challenge();
        return new NativeRoomProof.Generation(NativeRoomProof.parseRequest(
            frame(challenge, payload(challenge, System.currentTimeMillis() + 30_000))));
    }

    /** The key store's KeyInfo lookup, which first runs a whole second generation while the first one's key exists. */
    public static final class SecondGeneration extends KeyFactorySpi {
        static Provider store;
        static NativeRoomProof.Generation next;
        static String result;

        @Override protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
            NativeRoomProof.Generation second = next;
            // Cleared before running, so the nested generation's own lookup does not start a third
            // one.
            next = null;
            if (second != null) {
                try { result = second.generate().has("signature") ? "proof" : "none"; }
                catch (NativeRoomProof.Failure failure) { result = failure.code; }
            }
            // Delegates to the real store's EC factory, so the outer generation still gets its key
            // spec.
            try { return KeyFactory.getInstance("EC", store).getKeySpec(key, type); }
            catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
        }

        @Override protected PublicKey engineGeneratePublic(KeySpec spec) { throw new UnsupportedOperationException(); }
        @Override protected PrivateKey engineGeneratePrivate(KeySpec spec) { throw new UnsupportedOperationException(); }
        @Override protected Key engineTranslateKey(Key key) { throw new UnsupportedOperationException(); }
    }

    @Test
    public void pageGetsAttestedProofThenReplaysRateAndExpiryAreRefused() throws Exception {
        MainActivity activity = AndroidHost.home();
        assertEquals("https://messenger.example/", AndroidHost.web(activity).getUrl());
        RoboWebMessagePort port = AndroidHost.port(activity, "ghost_native_bridge");
        String challenge = challenge();
        String payload = payload(challenge, System.currentTimeMillis() + 30_000);

        JSONObject proof = ask(port, challenge, payload).getJSONObject("proof");
        // The leaf certificate is first in the chain; the signature must verify over the exact
        // UTF-8 bytes of the payload.
        byte[] leaf = Base64.getDecoder().decode(proof.getJSONArray("certificateChain").getString(0));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(leaf)));
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(proof.getString("signature"))));

        // The same challenge again is refused as invalid.
        assertEquals("invalid_request", ask(port, challenge, payload).getJSONObject("error").getString("code"));
        String late = challenge();
        assertEquals("expired", ask(port, late, payload(late, System.currentTimeMillis() - 1))
            .getJSONObject("error").getString("code"));
        String fourth = challenge();
        // The fourth request in this test is refused by rate, after one proof and two refusals.
        assertEquals("rate_limited", ask(port, fourth, payload(fourth, System.currentTimeMillis() + 30_000))
            .getJSONObject("error").getString("code"));
    }

    @Test
    public void generationsRunningTogetherKeepEachOthersKeys() throws Exception {
        AndroidKeyStoreProvider.install();
        // Same name as the real provider, so lookups by name reach the hook.
        Provider hook = new Provider(AndroidKeyStoreProvider.NAME, "1", "runs a second generation mid-way") {};
        SecondGeneration.store = Security.getProvider(AndroidKeyStoreProvider.NAME);
        // Copies every service of the real store and replaces only KeyFactory.EC.
        hook.putAll(SecondGeneration.store);
        hook.put("KeyFactory.EC", SecondGeneration.class.getName());
        SecondGeneration.next = generation();
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(hook);
        try {
            JSONObject first = generation().generate();
            assertEquals("proof", SecondGeneration.result);
            // A chain of 2 for the outer proof shows its key survived the nested generation.
            assertEquals(2, first.getJSONArray("certificateChain").length());
        } finally {
            // Reinstalls the real provider even on failure, so later tests do not see the hook.
            AndroidKeyStoreProvider.install();
        }
    }
}
