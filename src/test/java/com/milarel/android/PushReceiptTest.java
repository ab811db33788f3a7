package com.milarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushReceiptTest {
    /** Push enabled, permitted and bound, as the page's bridge leaves it. */
    static GhostPushState bound(Application app) {
        // Notification permission is granted before the state is built, then enable, channels,
        // token and bind run in that order.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        GhostPushState state = new GhostPushState(app);
        state.beginEnable();
        GhostPublicPushChannels.ensure(app);
        GhostInvitePushChannel.ensure(app);
        state.observeToken("fcm-token-0123456789abcdef");
        state.bind(state.installationId(), PushBridgeTest.OWNER, true, true, true);
        return state;
    }

    /**
     * GHOST types carry a notificationId and no text. Other types carry a campaignId plus title,
     * body and action.
     */
    static Map<String, String> message(String type, String installation, long expiresAt) {
        Map<String, String> data = new HashMap<>();
        data.put("version", "1");
        data.put("type", type);
        data.put(type.startsWith("GHOST") ? "notificationId" : "campaignId", UUID.randomUUID().toString());
        data.put("installationId", installation);
        data.put("expiresAt", Long.toString(expiresAt));
        if (type.startsWith("GHOST")) return data;
        data.put("title", "Novidade");
        data.put("body", "Planos novos no Ghost Chat");
        data.put("action", "plans");
        return data;
    }

    static Intent delivery(Map<String, String> data) {
        // The action and "from" extra shape the intent as a Firebase delivery for handleIntent.
        // Each data entry becomes a string extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234");
        data.forEach(intent::putExtra);
        return intent;
    }

    /** The system fires the tapped notice's PendingIntent into the running MainActivity. */
    static String tap(ActivityController<MainActivity> controller, Notification notice) throws Exception {
        // Fires the notice's PendingIntent, then hands the recorded started activity to the
        // running activity as a new intent.
        notice.contentIntent.send();
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        AndroidHost.idle(0);
        // A status round trip lets the intent's work on the page finish before the last evaluated
        // script is read.
        PushBridgeTest.ask(AndroidHost.port(controller.get(), "ghost_native_push_bridge"), "status", "{}");
        return shadowOf(AndroidHost.web(controller.get())).getLastEvaluatedJavascript();
    }

    @Test
    public void dataMessagesPostNoticesWhoseTapsReachThePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GhostPushState state = bound(app);
        String installation = state.installationId();
        ActivityController<MainActivity> controller = AndroidHost.start(AndroidHost.launcher());
        // Waits past the launch animation so the page is loaded before notices are tapped.
        AndroidHost.idle(GhostLaunchView.DURATION_MILLIS + 1000L);
        ShadowNotificationManager notices = shadowOf(app.getSystemService(NotificationManager.class));
        GhostFirebaseMessagingService service =
            Robolectric.buildService(GhostFirebaseMessagingService.class).create().get();
        long now = System.currentTimeMillis();

        Map<String, String> promotion = message("ADMIN_PROMOTION", installation, now + 60_000);
        service.handleIntent(delivery(promotion));
        Notification published = null;
        // Polls up to about 3 s for the notice tagged with the campaignId and id 1, since posting
        // is asynchronous.
        for (int wait = 0; published == null && wait < 300; wait++) {
            Thread.sleep(10);
            published = notices.getNotification("ghost-public:" + promotion.get("campaignId"), 1);
        }
        assertEquals("Novidade", published.extras.getString(Notification.EXTRA_TITLE));
        // A message carrying a gcm.n.title and one already expired are not posted.
        service.handleIntent(delivery(message("ADMIN_PROMOTION", installation, now + 60_000)).putExtra("gcm.n.title", "Oi"));
        service.handleIntent(delivery(message("ADMIN_PROMOTION", installation, now - 1)));
        // A silent invite: an audible one would spend the process-wide beep pacing, which outlives this test.
        Map<String, String> invite = message("GHOST_INVITE", installation, now + 60_000);
        // Version 2 with a silent sound.
        invite.put("version", "2");
        invite.put("sound", "silent");
        service.handleIntent(delivery(invite));
        service.handleIntent(delivery(message("GHOST_RADIO_BIP", installation, now + 60_000)));
        assertNotNull(notices.getNotification(GhostRadioPushNotice.TAG, GhostRadioPushNotice.ID));
        Thread.sleep(200);
        // Three notices: the first promotion, the invite and the radio bip.
        assertEquals(3, notices.size());

        String event = "window.dispatchEvent(new CustomEvent('ghost-native-public-push-action',{detail:{\"version\":1,\"action\":";
        // An invite tap dispatches the "invites" action, and a promotion tap dispatches the action
        // it arrived with.
        assertEquals(event + "\"invites\"}}));",
            tap(controller, notices.getNotification(GhostInvitePushNotice.TAG, GhostInvitePushNotice.ID)));
        assertEquals(event + "\"plans\"}}));", tap(controller, published));

        // A new token unbinds the state. After that, a valid promotion is not posted and no
        // notices remain.
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "fcm-token-fedcba9876543210"));
        assertFalse(state.bound());
        service.handleIntent(delivery(message("ADMIN_PROMOTION", installation, now + 60_000)));
        Thread.sleep(200);
        assertEquals(0, notices.size());
    }
}
