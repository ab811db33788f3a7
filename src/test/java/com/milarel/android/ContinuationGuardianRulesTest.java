package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under install continuation (handoff state) and the guardian scan (risk levels). */
public class ContinuationGuardianRulesTest {
    private static final String NONCE = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ";
    private static final String INVITE = "GC2.1b4e28ba-2fa1-4d2a-9a3e-0123456789ab."
        + "0123456789abcdef0123456789abcdef0123456789abcdef.";

    @Test
    public void automaticProbeOnlyRightAfterInstallOrUpdateOfUnprobedVersion() {
        long t = 1_000_000L;
        // The window is inclusive: 300 000 ms after the third argument still probes, 1 ms later
        // does not. A version equal to the probed one, a time before the window, or all-zero times
        // never probe.
        assertTrue(GhostInstallContinuationState.automaticProbe(28, 1_000L, t, 27, t + 300_000L));
        assertFalse(GhostInstallContinuationState.automaticProbe(28, 1_000L, t, 27, t + 300_001L));
        assertFalse(GhostInstallContinuationState.automaticProbe(28, t, t, 28, t + 1_000L));
        assertFalse(GhostInstallContinuationState.automaticProbe(28, t, t, 0, t - 1L));
        assertFalse(GhostInstallContinuationState.automaticProbe(28, 0L, 0L, 0, t));
        // 43 characters hold 258 bits for 32 bytes, so the two spare bits of the last one must be
        // zero. 'Q' keeps them zero, 'R' does not, and a 44th character is refused.
        assertTrue(GhostInstallContinuationState.canonical32Bytes(NONCE));
        assertFalse(GhostInstallContinuationState.canonical32Bytes(NONCE.substring(0, 42) + "R"));
        assertFalse(GhostInstallContinuationState.canonical32Bytes(NONCE + "A"));
    }

    @Test
    public void handoffStepsRunOnceInOrderWithinTheirTime() {
        long wall = 5_000_000L;
        GhostInstallContinuationState state = new GhostInstallContinuationState(NONCE, 1_000L);
        // No channel is granted before the relationship is validated and a navigation has
        // finished.
        assertFalse(state.requestChannel(1_100L));
        assertTrue(state.relationship(true, true, true, 1_100L));
        state.navigationFinished(1_200L);
        // A navigation change cancels the finished navigation, so the channel waits for the next
        // finish.
        state.navigationChanged();
        assertFalse(state.requestChannel(1_200L));
        state.navigationFinished(1_300L);
        // An invite is refused before the channel is ready.
        assertFalse(state.accept(NONCE, INVITE + NONCE, wall + 60_000L, wall, 1_300L));
        // requestChannel and channelReady each succeed once only.
        assertTrue(state.requestChannel(1_300L) && !state.requestChannel(1_300L));
        assertTrue(state.channelReady(1_400L) && !state.channelReady(1_400L));
        // A wrong nonce, a non-canonical nonce, an expiry more than 300 000 ms ahead, or an expiry
        // not after wall time are each refused. Then exactly one accept succeeds.
        assertFalse(state.accept(NONCE.replace('a', 'b'), INVITE + NONCE, wall + 60_000L, wall, 1_500L));
        assertFalse(state.accept(NONCE, INVITE + NONCE.substring(0, 42) + "R", wall + 60_000L, wall, 1_500L));
        assertFalse(state.accept(NONCE, INVITE + NONCE, wall + 300_001L, wall, 1_500L));
        assertFalse(state.accept(NONCE, INVITE + NONCE, wall, wall, 1_500L));
        assertTrue(state.accept(NONCE, INVITE + NONCE, wall + 1_000L, wall, 1_500L));
        assertFalse(state.accept(NONCE, INVITE + NONCE, wall + 1_000L, wall, 1_500L));
        assertNull(state.cleared(NONCE, wall, 2_500L));
        assertFalse(state.live(2_600L));

        GhostInstallContinuationState late = new GhostInstallContinuationState(NONCE, 1_000L);
        // A handoff is live from its start time and no longer at start + HANDOFF_MILLIS, so the
        // end is exclusive.
        assertFalse(late.live(999L) || late.live(1_000L + GhostInstallContinuationState.HANDOFF_MILLIS));
        // A failed relationship check ends the handoff at once.
        assertFalse(late.relationship(true, true, false, 1_100L) || late.live(1_100L));

        GhostInstallContinuationState moved = new GhostInstallContinuationState(NONCE, 1_000L);
        moved.relationship(true, true, true, 1_100L);
        moved.navigationFinished(1_100L);
        moved.requestChannel(1_100L);
        // A navigation change after the channel was requested ends the handoff.
        moved.navigationChanged();
        assertFalse(moved.live(1_200L));
    }

    /**
     * Joins level, needsReview and reasons into one string so each case is a single comparison.
     */
    private static String review(boolean overlay, boolean accessibility, boolean listener, boolean installer, int grants) {
        GhostGuardianRiskPolicy.Result result = GhostGuardianRiskPolicy.review(
            new GhostGuardianRiskPolicy.Input(overlay, accessibility, listener, installer, grants));
        return result.level + " " + result.needsReview() + " " + result.reasons;
    }

    @Test
    public void guardianLevelsFromDeclarationsAndGrants() {
        // A lone notification listener needs review. Overlay needs either two sensitive grants or
        // accessibility beside it. One grant adds no sensitive_grants reason, and reasons are
        // listed even at level none.
        assertEquals("review true [notification_listener_declared]", review(false, false, true, false, 1));
        assertEquals("review true [overlay_declared, sensitive_grants]", review(true, false, false, false, 2));
        assertEquals("review true [overlay_declared, accessibility_declared]", review(true, true, false, false, 0));
        assertEquals("none false [installer_review, sensitive_grants]", review(false, false, false, true, 9));
        assertEquals("none false [overlay_declared]", review(true, false, false, false, 1));
        assertEquals("none false [accessibility_declared]", review(false, true, false, false, 0));
    }
}
