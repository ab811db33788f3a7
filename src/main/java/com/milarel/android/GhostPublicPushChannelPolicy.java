/*
 * Pure decision rules for choosing between the legacy and the current public push channel, with
 * every existence and state flag passed in as a boolean. mayCreate gates creation of the current
 * channel, and select returns NONE, LEGACY or CURRENT.
 */
package com.milarel.android;

final class GhostPublicPushChannelPolicy {
    static final int NONE = 0, LEGACY = 1, CURRENT = 2;

    static boolean mayCreate(boolean visible, boolean current, boolean legacy, boolean legacyBaseline) {
        return visible && !current && (!legacy || legacyBaseline);
    }

    static int select(boolean legacy, boolean legacyBlocked, boolean legacyQuiet,
                      boolean legacyBaseline, boolean current, boolean currentBlocked, boolean currentQuiet) {
        // Checks run in priority order: blocked beats quiet, and legacy beats current within each
        // tier. After that, a customized legacy channel wins.
        if (legacy && legacyBlocked) return LEGACY;
        if (current && currentBlocked) return CURRENT;
        if (legacy && legacyQuiet) return LEGACY;
        if (current && currentQuiet) return CURRENT;
        if (legacy && !legacyBaseline) return LEGACY;
        if (current) return CURRENT;
        if (legacy) return LEGACY;
        return NONE;
    }
}
