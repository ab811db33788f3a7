package com.milarel.android;

public final class GhostOverlayPolicy {
    public static final int TAB_WIDTH_DP = 44;
    public static final int TAB_HEIGHT_DP = 64;
    public static final int EDGE_GAP_DP = 8;
    public static final long SIGNAL_MS = 8_000;
    public static final long SIGNAL_INTERVAL_MS = 1_500;
    public static final int ICON_DP = 76;
    public static final int CONTROL_DP = 44;
    public static final int HEIGHT_DP = 76;
    public static final int FULL_WIDTH_DP = 120;

    private GhostOverlayPolicy() {}

    public static boolean show(boolean enabled, boolean pinned, boolean suppressed,
                               boolean unlocked, boolean authorized, boolean ready,
                               long now, long transientUntil) {
        // Every gate must hold; after that, pinning keeps the overlay up, otherwise only until
        // transientUntil.
        return enabled && !suppressed && unlocked && authorized && ready
                && (pinned || transientUntil > now);
    }

    public static boolean signalAllowed(boolean enabled, boolean started,
                                        boolean unlocked, long now, long lastSignal) {
        // A negative lastSignal means never signalled; otherwise signals are at least 1500 ms
        // apart.
        return enabled && started && unlocked && now >= 0
                && (lastSignal < 0 || now - lastSignal >= SIGNAL_INTERVAL_MS);
    }

    public static int edge(int current, int left, int right, int width) {
        // Snaps to the nearer side: distance to the left bound against distance to the right edge,
        // with the right position never below left.
        return current - left < right - width - current ? left : Math.max(left, right - width);
    }

    public static boolean restore(boolean enabled, boolean running, boolean mainVisible,
                                  boolean overlayPermission, boolean channel) {
        // Restores only a stored shortcut that is not running yet, while the main screen is visible
        // and the overlay permission and the notification channel are still present.
        return enabled && !running && mainVisible && overlayPermission && channel;
    }

    public static boolean onLeft(int current, int left, int right, int width) {
        // Uses the same comparison as edge, so both agree on which side is nearer.
        return current - left < right - width - current;
    }

    public static int clamp(int value, int minimum, int maximum) {
        // If maximum is below minimum the range collapses to minimum, e.g. clamp(5, 10, 3) gives
        // 10.
        return Math.max(minimum, Math.min(Math.max(minimum, maximum), value));
    }
}
