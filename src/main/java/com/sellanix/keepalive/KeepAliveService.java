/*
 * Runs a started-only foreground service that keeps the CPU awake with a partial wake lock while
 * shown as an ongoing, silent notification. onCreate first makes the notification channel, then
 * takes the wake lock; onStartCommand then posts the notification through startForeground, and
 * onDestroy releases the lock. Returning START_STICKY asks the system to recreate the service if
 * it is killed.
 */
package com.sellanix.keepalive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.Nullable;

public class KeepAliveService extends Service {

    /**
     * The same ID names the channel in createChannel and the builder on API 26+, so the
     * notification lands on that channel.
     */
    private static final String CHANNEL_ID = "sellanix_keepalive";
    /**
     * Each startForeground call uses this ID, so repeated starts replace one notification rather
     * than adding more.
     */
    private static final int NOTIFICATION_ID = 9001;

    /**
     * Stays null if PowerManager is unavailable, and is reset to null once released.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so the channel exists before the notification is
        // built for it.
        createChannel();
        acquireWakeLock();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, not just the first, so each start() from JavaScript reposts
        // the notification under the same ID.
        startForeground(NOTIFICATION_ID, buildNotification());
        // START_STICKY — после убийства OS перезапустит сервис
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null rejects binding; the service is only started and stopped.
        return null;
    }

    // ─── Notification Channel ─────────────────────────────────────────

    private void createChannel() {
        // Notification channels exist only from API 26; older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Фоновая работа",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Поддерживает соединение с сервером");
            channel.setShowBadge(false);
            // Clearing the sound and vibration, together with low importance, keeps the
            // notification silent.
            channel.setSound(null, null);
            channel.enableVibration(false);

            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }
        }
    }

    // ─── Persistent Notification ──────────────────────────────────────

    private Notification buildNotification() {
        // Tap — открыть приложение
        Intent launchIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        PendingIntent pi = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            //noinspection deprecation
            builder = new Notification.Builder(this);
        }

        // Иконка из drawable/notification_icon если есть, иначе системная
        int iconRes = getResources().getIdentifier(
                "notification_icon", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable named notification_icon exists, so a system
        // icon is used.
        if (iconRes == 0) {
            iconRes = android.R.drawable.stat_notify_chat;
        }

        // Ongoing keeps the user from swiping it away; VISIBILITY_SECRET hides it on the lock
        // screen.
        builder
                .setContentTitle("Sellanix")
                .setContentText("")
                .setSmallIcon(iconRes)
                .setContentIntent(pi)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_SECRET);

        return builder.build();
    }

    // ─── WakeLock ─────────────────────────────────────────────────────

    private void acquireWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sellanix:keepalive");
            // Acquired with no timeout, so it stays held until onDestroy releases it.
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        // The isHeld check avoids releasing a lock that is not held, which would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
