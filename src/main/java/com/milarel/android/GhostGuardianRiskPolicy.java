package com.milarel.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Classificador determinístico do Guardião. A descoberta nativa lê apenas
 * metadados do sistema; esta classe mantém a política testável e sem Android.
 */
public final class GhostGuardianRiskPolicy {
    private GhostGuardianRiskPolicy() { }

    public static final class Input {
        public final boolean overlayDeclared;
        public final boolean accessibilityServiceDeclared;
        public final boolean notificationListenerDeclared;
        public final boolean unfamiliarInstaller;
        public final int sensitiveGrants;

        public Input(boolean overlayDeclared,
                     boolean accessibilityServiceDeclared,
                     boolean notificationListenerDeclared,
                     boolean unfamiliarInstaller,
                     int sensitiveGrants) {
            this.overlayDeclared = overlayDeclared;
            this.accessibilityServiceDeclared = accessibilityServiceDeclared;
            this.notificationListenerDeclared = notificationListenerDeclared;
            this.unfamiliarInstaller = unfamiliarInstaller;
            // Clamped to the range 0 to 9; for example, 12 becomes 9 and -1 becomes 0.
            this.sensitiveGrants = Math.max(0, Math.min(9, sensitiveGrants));
        }
    }

    public static final class Result {
        public final String level;
        public final List<String> reasons;

        Result(String level, List<String> reasons) {
            this.level = level;
            this.reasons = Collections.unmodifiableList(reasons);
        }

        /**
         * Both "review" and "attention" need review.
         */
        public boolean needsReview() {
            return !"none".equals(level);
        }
    }

    public static Result review(Input input) {
        ArrayList<String> reasons = new ArrayList<>();
        if (input.overlayDeclared) reasons.add("overlay_declared");
        if (input.accessibilityServiceDeclared) reasons.add("accessibility_declared");
        if (input.notificationListenerDeclared) reasons.add("notification_listener_declared");
        // Reasons are listed even when the level ends up "none", for example an unfamiliar
        // installer on its own.
        if (input.unfamiliarInstaller) reasons.add("installer_review");
        if (input.sensitiveGrants >= 2) reasons.add("sensitive_grants");

        boolean interception = input.accessibilityServiceDeclared
                || input.notificationListenerDeclared;
        // Attention takes priority over review; for example overlay plus accessibility with 2
        // grants gives "attention".
        boolean attention = input.overlayDeclared
                && input.accessibilityServiceDeclared
                && input.sensitiveGrants >= 2;
        boolean referencePattern = interception && input.sensitiveGrants >= 1;
        // Already implied by referencePattern, so the installer alone never raises the level.
        boolean installerCorroboration = input.unfamiliarInstaller && referencePattern;
        boolean review = referencePattern || installerCorroboration
                || (input.overlayDeclared && (interception
                        || input.sensitiveGrants >= 2));
        return new Result(attention ? "attention" : review ? "review" : "none", reasons);
    }
}
