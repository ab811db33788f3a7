/*
 * Builds and recognizes the explicit activity intent behind the radio notification. pending wraps
 * it in an immutable PendingIntent with a fixed request code and identifier. consume strips an
 * incoming radio intent, cancels the notice, and returns the route name radio only if the intent
 * carried nothing extra and push is enabled, permitted and bound with invites on.
 */
package com.milarel.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public final class GhostRadioPushRoute {
    private static final String ACTION =
            "com.milarel.android.RADIO_BIP_NOTICE";
    private static final int REQUEST = 7144;

    private GhostRadioPushRoute() {}

    public static boolean isRadioIntent(Intent intent) {
        return intent != null && ACTION.equals(intent.getAction());
    }

    static Intent launchIntent(Context context) {
        // Targets MainActivity in this package explicitly; CLEAR_TOP with SINGLE_TOP delivers the
        // intent to an existing instance instead of stacking a new one.
        return new Intent(context, MainActivity.class)
                .setAction(ACTION)
                .setPackage(GhostPushPayload.PACKAGE)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static PendingIntent pending(Context context) {
        // The fixed request code and identifier make repeated calls resolve to the same
        // PendingIntent, with FLAG_UPDATE_CURRENT, which GhostRadioPushNotice.cancel can then
        // revoke.
        return PendingIntent.getActivity(
                context,
                REQUEST,
                launchIntent(context).setIdentifier(GhostRadioPushNotice.TAG),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static String consume(Context appContext, Intent intent) {
        if (!isRadioIntent(intent)) return null;
        try {
            final Bundle extras = intent.getExtras();
            // pending adds no data, clip data or extras, so any of these marks the intent as
            // foreign and the result is null.
            final boolean carriesContent = intent.getData() != null
                    || intent.getClipData() != null
                    || (extras != null && !extras.isEmpty());
            // Extras are cleared and the action reset to MAIN, so a redelivered or recreated
            // intent is not treated as a radio route again.
            intent.replaceExtras((Bundle) null);
            intent.setAction(Intent.ACTION_MAIN);
            final GhostPushState state = new GhostPushState(appContext);
            GhostRadioPushNotice.cancel(appContext);
            return !carriesContent
                    && state.enabled()
                    && state.permission()
                    && state.bound()
                    && state.inviteEnabled()
                    ? "radio"
                    : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }
}
