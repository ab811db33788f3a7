package com.milarel.android;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import java.util.Iterator;

/**
 * Rota de áudio de chamada: alterna entre o alto-falante e o fone interno
 * e depois restaura o modo e o dispositivo anteriores.
 */
public final class GhostCallAudioRoute {
    /**
     * Null when the system has no AudioManager; every public method then reports unsupported or
     * does nothing.
     */
    private final AudioManager manager;
    /**
     * True only between a successful capture of prior mode and device and the next restore();
     * guards against capturing twice.
     */
    private boolean owned;
    private int priorMode;
    private AudioDeviceInfo priorDevice;

    public GhostCallAudioRoute(Context context) {
        manager = context.getSystemService(AudioManager.class);
    }

    public boolean supported() {
        if (manager == null) return false;
        try {
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            return false;
        }
        return false;
    }

    public boolean enabled() {
        if (manager == null) return false;
        try {
            AudioDeviceInfo current = manager.getCommunicationDevice();
            return owned
                    && manager.getMode() == AudioManager.MODE_IN_COMMUNICATION
                    && current != null
                    && current.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public void begin() {
        // A second begin() while owned returns early, so the saved mode and device are never
        // overwritten by our own routing.
        if (owned || !supported()) return;
        try {
            priorMode = manager.getMode();
            priorDevice = manager.getCommunicationDevice();
            // Set before any change so that restore() on a later failure puts the captured state
            // back.
            owned = true;
            AudioDeviceInfo target = priorDevice;
            // A prior headset or other external device is kept as the target; only a missing or
            // built-in device is swapped for the speaker.
            if (target == null
                    || target.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                    || target.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        target = device;
                        break;
                    }
                }
            }
            // Mantém o caminho de comunicação do WebRTC e muda apenas a saída.
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // A refused route undoes the mode change at once rather than leaving the call in
            // communication mode on the wrong output.
            if (target == null || !manager.setCommunicationDevice(target)) restore();
        } catch (RuntimeException ignored) {
            restore();
        }
    }

    public boolean set(boolean wantSpeaker) {
        // Thrown before anything is captured, so no state changes when the speaker is absent.
        if (!supported()) throw new IllegalArgumentException("NOT_READY");
        try {
            AudioDeviceInfo target = null;
            for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                if (wantSpeaker && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    target = device;
                    break;
                }
                // The prior external device wins over the earpiece because this branch breaks out
                // of the loop, while the earpiece match keeps scanning.
                if (!wantSpeaker && owned && priorDevice != null
                        && priorDevice.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                        && device.getId() == priorDevice.getId()) {
                    // Usamos o id da sessão anterior, não apenas o tipo.
                    target = device;
                    break;
                }
                if (!wantSpeaker && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    target = device;
                }
            }
            // Nothing has been captured yet at this point, so throwing leaves the route untouched.
            if (target == null) throw new IllegalArgumentException("NOT_READY");
            if (!owned) {
                priorMode = manager.getMode();
                priorDevice = manager.getCommunicationDevice();
                owned = true;
            }
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (!manager.setCommunicationDevice(target)) {
                restore();
                throw new IllegalArgumentException("NOT_READY");
            }
            // Reports the actual result; asking for the earpiece returns false even when routing
            // succeeded.
            return enabled();
        } catch (RuntimeException error) {
            restore();
            throw new IllegalArgumentException("NOT_READY");
        }
    }

    public void restore() {
        if (!owned || manager == null) return;
        final int mode = priorMode;
        final AudioDeviceInfo device = priorDevice;
        // State is cleared before touching the manager so a failure below cannot trigger a second
        // restore.
        owned = false;
        priorDevice = null;
        priorMode = 0;
        try {
            // Solta a saída usada na chamada. Se a sessão anterior já havia
            // escolhido uma saída, a recoloca.
            manager.clearCommunicationDevice();
            // A prior device is reapplied only if the earlier mode was communication; a device
            // seen outside that mode is not put back.
            if (mode == AudioManager.MODE_IN_COMMUNICATION && device != null) {
                for (AudioDeviceInfo candidate : manager.getAvailableCommunicationDevices()) {
                    if (candidate.getId() == device.getId()) {
                        manager.setCommunicationDevice(candidate);
                        break;
                    }
                }
            }
            // The mode is put back only if it is still ours; a mode changed by someone else
            // meanwhile is left alone.
            if (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                manager.setMode(mode);
            }
        } catch (RuntimeException ignored) {
        }
    }
}
