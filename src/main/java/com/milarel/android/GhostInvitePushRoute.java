/*
 * Builds the pending intent the invite notice opens, and recognises and consumes that intent when
 * it arrives. consume strips the intent, cancels the notice, and returns the "invites" route only
 * when the intent carried nothing else and every state flag holds.
 */
package com.milarel.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class GhostInvitePushRoute {
    private GhostInvitePushRoute() {
    }

    public static final int REQUEST = 7136;
    private static final String ACTION = "com.milarel.android.INVITE_NOTICE";

    public static boolean isInviteIntent(Intent intent) {
        return intent != null && ACTION.equals(intent.getAction());
    }

    /**
     * The fixed request code, action and identifier always address the same pending intent slot;
     * cancel in the notice class rebuilds it this way to cancel it.
     */
    public static PendingIntent pending(Context context) {
        Intent intent = new Intent(context, MainActivity.class)
            .setAction(ACTION)
            .setPackage(GhostPushPayload.PACKAGE)
            .setIdentifier("ghost-invites")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, REQUEST, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static String consume(Context context, Intent intent) {
        if (!isInviteIntent(intent)) return null;
        try {
            Bundle extras = intent.getExtras();
            // The built intent carries no data, clip or extras, so any of these marks the arrival
            // as not the plain notice tap.
            boolean carriesContent = intent.getData() != null || intent.getClipData() != null
                || (extras != null && !extras.isEmpty());
            intent.replaceExtras((Bundle) null);
            // Rewriting the action makes a second consume of the same intent return null.
            intent.setAction(Intent.ACTION_MAIN);
            GhostPushState state = new GhostPushState(context);
            GhostInvitePushNotice.cancel(context);
            return !carriesContent && state.enabled()
                && state.permission() && state.bound() && state.inviteEnabled()
                ? "invites" : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
