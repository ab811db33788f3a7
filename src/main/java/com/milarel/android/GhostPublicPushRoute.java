/*
 * Builds and consumes the launch intent for tapped public campaign notifications. pending() packs
 * the campaign action, creation epoch and expiry into an explicit MainActivity intent with a
 * custom action. consume() recognizes that action, strips the intent so it is handled once, and
 * passes the extras to GhostPushPayload.publicAction for validation.
 */
package com.milarel.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class GhostPublicPushRoute {
    private static final String ACTION = "com.milarel.android.PUBLIC_NOTICE";

    private GhostPublicPushRoute() { }

    public static boolean isPublicIntent(Intent intent) {
        return intent != null && ACTION.equals(intent.getAction());
    }

    public static PendingIntent pending(Context context, GhostPushPayload payload, long createdAt) {
        Intent intent = new Intent(context, MainActivity.class)
                .setAction(ACTION)
                .setPackage(GhostPushPayload.PACKAGE)
                .setIdentifier("public-campaign:" + payload.campaignId)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("version", 1)
                .putExtra("action", payload.action)
                .putExtra("epoch", createdAt)
                .putExtra("expiresAt", payload.expiresAt);
        // The request code comes from the campaign id hash. FLAG_UPDATE_CURRENT refreshes the
        // extras when the same campaign is posted again.
        return PendingIntent.getActivity(context, payload.campaignId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static String consume(Context context, Intent intent) {
        if (!isPublicIntent(intent)) return null;
        try {
            Bundle bundle = intent.getExtras();
            // Consume the one-shot launch before any protocol work.
            intent.replaceExtras((Bundle) null);
            // Resetting the action makes isPublicIntent false on any later read of the same
            // intent, for example after activity recreation.
            intent.setAction(Intent.ACTION_MAIN);
            if (bundle == null) return null;
            Map<String, Object> data = new HashMap<>();
            // The extras are copied into a plain map because publicAction takes a Map rather than
            // a Bundle.
            for (String key : bundle.keySet()) data.put(key, bundle.get(key));
            GhostPushState state = new GhostPushState(context);
            return GhostPushPayload.publicAction(data,
                    intent.getData() != null || intent.getClipData() != null,
                    state.enabled(), state.epoch(), System.currentTimeMillis());
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
