package com.sellanix.audio;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * AudioRoutingModule
 *
 * Управляет маршрутизацией аудио выхода через JS API:
 * переключение между earpiece, speaker и bluetooth.
 *
 * Bluetooth: использует startBluetoothSco для SCO-маршрутизации.
 *
 * Методы:
 *   routeToBluetooth()  — переключить на Bluetooth
 *   routeToSpeaker()    — переключить на громкую связь
 *   routeToEarpiece()   — переключить на телефонную трубку
 *   resetAudioRouting() — сбросить все маршруты к дефолтному состоянию
 *   isBluetoothAvailable() — проверить наличие Bluetooth-устройства
 *   isNotificationAudible() — проверить, слышны ли уведомления
 */
public class AudioRoutingModule extends ReactContextBaseJavaModule {

    private final AudioManager audioManager;
    /**
     * Set only by routeToBluetooth and cleared only in stopSco, so stopSco tears down only SCO
     * that this module started.
     */
    private boolean scoStarted = false;

    private BroadcastReceiver scoReceiver = null;

    public AudioRoutingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        audioManager = (AudioManager) reactContext.getSystemService(Context.AUDIO_SERVICE);
    }

    @NonNull
    @Override
    public String getName() {
        // JS reaches this module under this name, so renaming it breaks every JS caller.
        return "AudioRouting";
    }

    /**
     * Проверить наличие подключённого Bluetooth audio устройства.
     * Возвращает true если подключено хотя бы одно BLUETOOTH_SCO или BLUETOOTH_A2DP устройство.
     */
    @ReactMethod
    public void isBluetoothAvailable(Promise promise) {
        try {
            // With no AudioManager, the route methods resolve false rather than reject, so JS
            // always gets a boolean.
            if (audioManager == null) {
                promise.resolve(false);
                return;
            }
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                // Only SCO and A2DP outputs count, and any other Bluetooth output type gives
                // false. An exception also resolves false, never a rejection.
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    promise.resolve(true);
                    return;
                }
            }
            promise.resolve(false);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    /**
     * Переключить аудио на Bluetooth.
     * Использует startBluetoothSco + setBluetoothScoOn.
     */
    @ReactMethod
    public void routeToBluetooth(Promise promise) {
        try {
            if (audioManager == null) {
                promise.resolve(false);
                return;
            }

            // Speakerphone is switched off first so the speaker route is not left on alongside
            // SCO.
            audioManager.setSpeakerphoneOn(false);

            // startBluetoothSco is asynchronous, so the true below means the request was made, not
            // that the SCO link is up.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);

            // Set only after both calls return. If either throws, the flag keeps its old value and
            // the promise rejects.
            scoStarted = true;
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("BT_ERROR", e.getMessage());
        }
    }

    /**
     * Переключить аудио на громкую связь.
     * Останавливает BT SCO (если был), включает динамик.
     */
    @ReactMethod
    public void routeToSpeaker(Promise promise) {
        try {
            if (audioManager == null) {
                promise.resolve(false);
                return;
            }
            // Does nothing unless this module started SCO; the speaker is enabled only after SCO
            // is released.
            stopSco();
            audioManager.setSpeakerphoneOn(true);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("SPEAKER_ERROR", e.getMessage());
        }
    }

    /**
     * Переключить аудио на телефонную трубку (earpiece).
     * Останавливает BT SCO (если был), отключает громкую связь.
     */
    @ReactMethod
    public void routeToEarpiece(Promise promise) {
        try {
            if (audioManager == null) {
                promise.resolve(false);
                return;
            }
            stopSco();
            audioManager.setSpeakerphoneOn(false);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("EARPIECE_ERROR", e.getMessage());
        }
    }

    /**
     * Сбросить все аудио-маршруты к дефолтному состоянию.
     * Останавливает BT SCO, отключает speakerphone,
     * возвращает NORMAL mode.
     */
    @ReactMethod
    public void resetAudioRouting(Promise promise) {
        try {
            // Runs even when audioManager is null because stopSco checks it itself. Only reset
            // changes the audio mode; the route methods never touch it.
            stopSco();
            if (audioManager != null) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("RESET_ERROR", e.getMessage());
        }
    }

    /**
     * Проверить, слышны ли уведомления пользователю.
     * Возвращает false если:
     * - SILENT / VIBRATE mode
     * - Громкость уведомлений или рингтона на нуле
     * - Включён любой DND режим (кроме ALL)
     */
    @ReactMethod
    public void isNotificationAudible(Promise promise) {
        try {
            if (audioManager == null) {
                // Unlike the routing methods, a missing AudioManager counts as audible, and so
                // does any exception below.
                promise.resolve(true);
                return;
            }

            // Check 1: Ringer mode (SILENT или VIBRATE = не слышно)
            int ringerMode = audioManager.getRingerMode();
            if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                promise.resolve(false);
                return;
            }

            // Check 2: Stream volume (уведомления или рингтон на ноль)
            int notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            int ringtoneVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // Both streams must be above zero; either one at zero means not audible.
            if (ringtoneVolume == 0 || notificationVolume == 0) {
                promise.resolve(false);
                return;
            }

            // Check 3: DND (Do Not Disturb) mode
            NotificationManager notificationManager =
                (NotificationManager) getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // With no NotificationManager the DND check is skipped and the result falls through to
            // audible.
            if (notificationManager != null) {
                int filter = notificationManager.getCurrentInterruptionFilter();
                // Любой фильтр, кроме ALL (или неизвестного), глушит уведомления
                if (filter != NotificationManager.INTERRUPTION_FILTER_ALL
                        && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) {
                    promise.resolve(false);
                    return;
                }
            }

            promise.resolve(true);
        } catch (Exception e) {
            // По умолчанию считаем слышно
            promise.resolve(true);
        }
    }

    // ─── Вспомогательные методы ──────────────────────────────────

    private void stopSco() {
        // SCO is turned off before the link is stopped. The flag is cleared only if both calls
        // succeed, so a throw leaves it true and the next call tries again.
        if (scoStarted && audioManager != null) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            scoStarted = false;
        }
    }
}
