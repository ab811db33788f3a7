package com.milarel.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Entrada de dados push. Bips de rádio e convites viram avisos; promoções
 * públicas são agendadas no WorkManager.
 */
public final class GhostFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Overrides the SDK entry point so messages can be dropped before the SDK parses or shows
     * them.
     */
    @Override
    public void handleIntent(Intent intent) {
        GhostPushState state = new GhostPushState(this);
        // Nada entra no caminho do SDK sem o opt-in, a permissão e campos permitidos.
        if (intent == null
                || !state.enabled()
                || !state.permission()
                || !GhostPushSdk.initializeIfEnabled(this)) {
            return;
        }
        android.os.Bundle extras = intent.getExtras();
        // Null extras are passed through as a null key set for sdkFieldsAllowed to judge.
        if (!GhostPushPayload.sdkFieldsAllowed(extras == null ? null : extras.keySet())) {
            return;
        }
        super.handleIntent(intent);
    }

    @Override
    public void onNewToken(String token) {
        GhostPushState state = new GhostPushState(this);
        // An invalid or opted-out token is dropped without being stored.
        if (!state.enabled() || !GhostPushPayload.token(token)) return;
        try {
            state.observeToken(token);
            // A new token cancels pending public promotions, which were queued under the old
            // registration.
            GhostPublicPushWorker.cancel(this);
        } catch (RuntimeException ignored) {
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages that carry a notification block are ignored, so only data-only pushes are
        // handled here.
        if (message == null || message.getNotification() != null) return;
        String messageType = message.getData().get("type");
        if ("GHOST_RADIO_BIP".equals(messageType)) {
            GhostRadioPushNotice.post(this, GhostRadioPushPayload.parse(
                    message.getData(), System.currentTimeMillis()));
            return;
        }
        if ("GHOST_INVITE".equals(messageType)) {
            GhostInvitePushNotice.post(this, GhostInvitePushPayload.parse(
                    message.getData(), System.currentTimeMillis()));
            return;
        }
        GhostPushPayload payload = GhostPushPayload.parse(message.getData(), System.currentTimeMillis());
        GhostPushState state = new GhostPushState(this);
        // The epoch read and the queueing happen under one lock, so an epoch change cannot slip
        // between the check and the enqueue.
        synchronized (GhostPushState.LOCK) {
            long epoch = state.epoch();
            if (!state.canShow(payload, epoch)) return;
            Data input = new Data.Builder()
                    .putString("payload", new JSONObject(payload.data()).toString())
                    .putLong("epoch", epoch)
                    .build();
            OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(GhostPublicPushWorker.class)
                    .setInputData(input)
                    .addTag(GhostPushPayload.WORK_TAG)
                    .keepResultsForAtLeast(0, TimeUnit.MILLISECONDS)
                    .build();
            // Uma única tarefa por campanha e época.
            WorkManager.getInstance(this).enqueueUniqueWork(
                    "ghost-public:" + payload.campaignId + ":" + epoch,
                    ExistingWorkPolicy.KEEP,
                    work);
        }
    }

    @Override
    public void onDeletedMessages() {
    }
}
