package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;

@RunWith(RobolectricTestRunner.class)
public class RoomProofTest {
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
        return new JSONObject(AndroidHost.answer(port, new JSONObject().put("type", "ghost_native_proof").put("version", 1)
            .put("requestId", "3f2a9c1e-7b4d-4e8f-a1c2-0123456789ab").put("challenge", challenge)
            .put("signingPayload", payload).toString()));
    }

    @Test
    public void pageGetsAttestedProofThenReplaysRateAndExpiryAreRefused() throws Exception {
        MainActivity activity = AndroidHost.home();
        assertEquals("https://messenger.example/", AndroidHost.web(activity).getUrl());
        RoboWebMessagePort port = AndroidHost.port(activity, "ghost_native_bridge");
        String challenge = challenge();
        String payload = payload(challenge, System.currentTimeMillis() + 30_000);

        JSONObject proof = ask(port, challenge, payload).getJSONObject("proof");
        byte[] leaf = Base64.getDecoder().decode(proof.getJSONArray("certificateChain").getString(0));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(leaf)));
        verifier.update(payload.getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(proof.getString("signature"))));

        assertEquals("invalid_request", ask(port, challenge, payload).getJSONObject("error").getString("code"));
        String late = challenge();
        assertEquals("expired", ask(port, late, payload(late, System.currentTimeMillis() - 1))
            .getJSONObject("error").getString("code"));
        String fourth = challenge();
        assertEquals("rate_limited", ask(port, fourth, payload(fourth, System.currentTimeMillis() + 30_000))
            .getJSONObject("error").getString("code"));
    }
}
