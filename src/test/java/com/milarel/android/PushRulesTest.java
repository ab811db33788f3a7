package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    /**
     * A fresh lowercase UUID each run, so no rule can lean on a fixed id; its upper-case form is
     * one of the refused campaign ids below.
     */
    private static final String ID = UUID.randomUUID().toString();

    /** A copy of data with key set to value (removed when null). */
    private static <T> Map<String, T> with(Map<String, T> data, String key, T value) {
        // Copies first, so each broken row changes only its own field of the one valid promotion.
        Map<String, T> copy = new HashMap<>(data);
        // A null value drops the key, so {"title", null} checks a missing field rather than an
        // empty one.
        if (value == null) copy.remove(key); else copy.put(key, value);
        return copy;
    }

    @Test
    public void publicPayloadAndTapKeepToTheExactSchema() {
        long now = System.currentTimeMillis();
        // The valid promotion expires 60_000 ms after now.
        Map<String, String> promotion = PushReceiptTest.message("ADMIN_NOTICE", ID, now + 60_000);
        String image = "https://media.example/push-media/" + ID + ".webp";
        // An image is accepted under the push-media path named by the campaign id; the same path
        // on another host is refused below.
        assertNotNull(GhostPushPayload.parse(with(promotion, "imageUrl", image), now));
        // Each row changes one field, and each must make parse refuse the whole payload. Among
        // them: a title of 61 characters, a leading space, a trailing U+202E, an expiry with a
        // leading zero, and an expiry 3_600_001 ms ahead, one past an hour.
        String[][] broken = {{"version", "2"}, {"type", "ADMIN_SPAM"}, {"campaignId", ID.toUpperCase()},
            {"title", " Oi"}, {"title", "Oi\u202e"}, {"body", "ver GC2.abc"}, {"title", "x".repeat(61)},
            {"action", "invites"}, {"expiresAt", "0" + (now + 60_000)}, {"expiresAt", "" + (now + 3_600_001)},
            {"imageUrl", "https://other.example/push-media/" + ID + ".webp"}, {"extra", "1"}, {"title", null}};
        for (String[] change : broken) {
            // The message names key=value, so a failure shows which row was accepted.
            assertNull(change[0] + "=" + change[1], GhostPushPayload.parse(with(promotion, change[0], change[1]), now));
        }
        assertFalse(GhostPushPayload.sdkFieldsAllowed(Collections.singleton("gcm.notification.title")));
        assertTrue(GhostPushPayload.sdkFieldsAllowed(Collections.singleton("google.message_id")));
        // The accepted token in the binding test has 26 characters, as the dotted one does, so the
        // dots alone refuse it; the other is refused at 19 characters.
        assertFalse(GhostPushPayload.token("short-token-1234567") || GhostPushPayload.token("token.with.dots.0123456789"));

        Map<String, Object> tap = new HashMap<>();
        tap.put("version", 1);
        tap.put("action", "recharge");
        tap.put("epoch", 4L);
        tap.put("expiresAt", now + 1000L);
        // Only false, true and the matching epoch 4 give the action. Changing any one of them, or
        // any field of the tap, gives null.
        assertEquals("recharge", GhostPushPayload.publicAction(tap, false, true, 4L, now));
        assertNull(GhostPushPayload.publicAction(tap, true, true, 4L, now));
        assertNull(GhostPushPayload.publicAction(tap, false, false, 4L, now));
        assertNull(GhostPushPayload.publicAction(tap, false, true, 5L, now));
        // The version must be the number 1; the string "1" is refused, so types count and not only
        // values.
        assertNull(GhostPushPayload.publicAction(with(tap, "version", "1"), false, true, 4L, now));
        // The same one-hour ceiling as the payload's expiry: now + 3_600_001 is refused.
        assertNull(GhostPushPayload.publicAction(with(tap, "expiresAt", now + 3_600_001L), false, true, 4L, now));
        assertNull(GhostPushPayload.publicAction(with(tap, "extra", 1), false, true, 4L, now));
    }

    @Test
    public void inviteAndRadioPayloadsKeepVersionSoundAndLifetime() {
        long now = System.currentTimeMillis();
        Map<String, String> invite = PushReceiptTest.message("GHOST_INVITE", ID, now + 5 * 60_000);
        Map<String, String> second = with(invite, "version", "2");
        // Version 1 without a sound field is audible.
        assertTrue(GhostInvitePushPayload.parse(invite, now).audible);
        // Version 2 must say "silent" or "beep". Without it, or with another word, it is refused,
        // and version 1 may not carry the field at all.
        assertFalse(GhostInvitePushPayload.parse(with(second, "sound", "silent"), now).audible);
        assertTrue(GhostInvitePushPayload.parse(with(second, "sound", "beep"), now).audible);
        assertNull(GhostInvitePushPayload.parse(second, now));
        assertNull(GhostInvitePushPayload.parse(with(second, "sound", "loud"), now));
        assertNull(GhostInvitePushPayload.parse(with(invite, "sound", "beep"), now));
        // A clock one millisecond before the test's now is refused too, not only a late one.
        assertNull(GhostInvitePushPayload.parse(invite, now - 1));
        assertNull(GhostInvitePushPayload.parse(with(invite, "notificationId", "not-a-uuid"), now));

        Map<String, String> radio = PushReceiptTest.message("GHOST_RADIO_BIP", ID, now + 90_000);
        assertEquals(now + 90_000, GhostRadioPushPayload.parse(radio, now).expiresAt);
        assertNull(GhostRadioPushPayload.parse(radio, now - 1));
        // Parsing at exactly expiresAt is refused, so expiry is exclusive.
        assertNull(GhostRadioPushPayload.parse(radio, now + 90_000));
        assertNull(GhostRadioPushPayload.parse(with(radio, "version", "2"), now));
        assertNull(GhostRadioPushPayload.parse(with(radio, "sound", "beep"), now));
    }

    /**
     * Passes only on IllegalArgumentException with exactly this message; any other exception
     * escapes and fails the test.
     */
    private static void refused(String error, Runnable bind) {
        try {
            bind.run();
            fail(error);
        } catch (IllegalArgumentException expected) {
            assertEquals(error, expected.getMessage());
        }
    }

    @Test
    public void bindingNeedsTheInstallationTokenAndOneOwner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GhostPushState state = new GhostPushState(app);
        state.beginEnable();
        GhostPublicPushChannels.ensure(app);
        String installation = state.installationId();
        String owner = PushBridgeTest.OWNER;
        // Binding before any token has been observed is refused, even for the right installation.
        refused("BINDING_INVALID", () -> state.bind(installation, owner, true, true, true));
        state.observeToken("fcm-token-0123456789abcdef");
        // A random id that is not this state's installation id is refused.
        refused("BINDING_INVALID", () -> state.bind(ID, owner, true, true, true));
        refused("BINDING_MISMATCH", () -> state.bind(installation, owner, false, true, true));
        state.bind(installation, owner, true, true, false);
        // Once bound, a second owner is refused; "cd".repeat(32) is a different 64-character
        // owner.
        refused("BINDING_MISMATCH", () -> state.bind(installation, "cd".repeat(32), true, true, true));
        // Observing the same token again keeps the binding.
        state.observeToken("fcm-token-0123456789abcdef");
        assertTrue(state.bound());

        long now = System.currentTimeMillis();
        GhostPushPayload promotion = GhostPushPayload.parse(PushReceiptTest.message("ADMIN_TEST", installation, now + 60_000), now);
        // A binding made with a last argument of false does not let promotions show; rebinding
        // with true does.
        assertFalse(state.canShow(promotion, state.epoch()));
        state.bind(installation, owner, true, true, true);
        assertTrue(state.canShow(promotion, state.epoch()));
        // A promotion judged against an older epoch is refused.
        assertFalse(state.canShow(promotion, state.epoch() - 1));

        state.invitePreference(false);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Denial turns off enabling, binding and invites together.
        state.permissionResult(false);
        assertEquals("denied", state.status().getString("permission"));
        assertFalse(state.enabled() || state.bound() || state.inviteEnabled());
        state.beginEnable();
        // Enabling again starts with a new installation id, so the old binding cannot come back.
        assertNotEquals(installation, state.installationId());
    }

    @Test
    public void inviteBeepSoundsEachEventOnceAndSpacesAlerts() {
        GhostInviteBeepPolicy policy = new GhostInviteBeepPolicy();
        String first = "a1".repeat(32), second = "b2".repeat(32), third = "c3".repeat(32);
        // The first beep at 1_000 opens the spacing window; the same id at 1_001 is a duplicate.
        assertEquals("PLAYED", policy.claim(first, 1_000));
        assertEquals("DUPLICATE", policy.claim(first, 1_001));
        // A rate-limited event is still remembered: at 3_000 it is a duplicate and never sounds
        // late.
        assertEquals("RATE_LIMITED", policy.claim(second, 1_200));
        assertEquals("DUPLICATE", policy.claim(second, 3_000));
        // UNAVAILABLE does not remember the id, so the same lowercase id plays at 3_000, 2_000 ms
        // after the first beep. The upper-case id is refused.
        assertEquals("UNAVAILABLE", policy.claim(third, 2_999));
        assertEquals("UNAVAILABLE", policy.claim(third.toUpperCase(), 3_000));
        assertEquals("PLAYED", policy.claim(third, 3_000));
        // A system alert needs 1_500 ms after the beep at 3_000: refused at 4_499, allowed at
        // 4_500.
        assertFalse(policy.claimSystem(4_499));
        assertTrue(policy.claimSystem(4_500));
        // 300_000 ms after its first beep, the same id plays again as a new event.
        assertEquals("PLAYED", policy.claim(first, 301_000));
        // 64 ids of 64 lowercase hex digits fill the store; retained() shows it never holds more
        // than 64.
        for (int event = 0; event < 64; event++) policy.claim(String.format("%064x", event), 302_000);
        assertEquals("RATE_LIMITED", policy.claim(second, 302_600));
        assertEquals(64, policy.retained());
    }

    @Test
    public void publicChannelHonoursUserChoicesOnTheLegacyChannel() {
        int none = GhostPublicPushChannelPolicy.NONE, legacy = GhostPublicPushChannelPolicy.LEGACY;
        int current = GhostPublicPushChannelPolicy.CURRENT;
        // legacy, blocked, quiet, baseline | current, blocked, quiet
        assertEquals(legacy, GhostPublicPushChannelPolicy.select(true, true, false, true, true, true, false));
        assertEquals(current, GhostPublicPushChannelPolicy.select(true, false, true, true, true, true, false));
        assertEquals(legacy, GhostPublicPushChannelPolicy.select(true, false, true, true, true, false, true));
        assertEquals(current, GhostPublicPushChannelPolicy.select(true, false, false, false, true, false, true));
        assertEquals(legacy, GhostPublicPushChannelPolicy.select(true, false, false, false, true, false, false));
        assertEquals(current, GhostPublicPushChannelPolicy.select(true, false, false, true, true, false, false));
        assertEquals(legacy, GhostPublicPushChannelPolicy.select(true, false, false, true, false, false, false));
        assertEquals(none, GhostPublicPushChannelPolicy.select(false, false, false, false, false, false, false));
        // With nothing in place and nothing allowed, no channel may be created.
        assertFalse(GhostPublicPushChannelPolicy.mayCreate(false, false, false, false));

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        new GhostPushState(app).beginEnable();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // A legacy channel with badges off: ensure moves the app to the current channel.
        NotificationChannel old = new NotificationChannel("ghost_promotions_v1", "Promoções e novidades",
            NotificationManager.IMPORTANCE_DEFAULT);
        old.setShowBadge(false);
        manager.createNotificationChannel(old);
        GhostPublicPushChannels.ensure(app);
        assertEquals(GhostPublicPushChannels.CURRENT, GhostPublicPushChannels.resolve(app).getId());
        // Deletes the current channel so the next ensure decides afresh from the changed legacy
        // channel.
        manager.deleteNotificationChannel(GhostPublicPushChannels.CURRENT);
        old.setShowBadge(true);
        manager.createNotificationChannel(old);
        GhostPublicPushChannels.ensure(app);
        // With badges on the legacy channel, no current channel is created and the legacy one
        // stays in use.
        assertNull(manager.getNotificationChannel(GhostPublicPushChannels.CURRENT));
        assertEquals("ghost_promotions_v1", GhostPublicPushChannels.resolve(app).getId());
    }
}
