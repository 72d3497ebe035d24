/*
 * Checks that KeepAliveModule.start asks for KeepAliveService. It also checks that the running
 * service posts an ongoing foreground notification and holds a wake lock that destroying the
 * service releases. Robolectric only records startService and stopService, so the test builds the
 * service itself from the recorded Intent and drives its create, startCommand and destroy steps in
 * that order.
 */
package com.sellanix.keepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import com.sellanix.messenger.Host;
import com.sellanix.messenger.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveModuleTest {

    @Test
    public void startRunsForegroundServiceHoldingWakeLockAndStopReleasesIt() {
        Application app = RuntimeEnvironment.getApplication();
        KeepAliveModule keepAlive = (KeepAliveModule) Host.modules().get("KeepAlive");

        keepAlive.start();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        ServiceController<KeepAliveService> service =
                Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);

        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals(9001, shadow.getLastForegroundNotificationId());
        assertEquals("sellanix_keepalive", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The small icon is matched by its resource entry name, so renaming that drawable breaks
        // this assertion.
        assertEquals("notification_icon",
                app.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Takes the most recent wake lock created anywhere in the app, which the test takes to be
        // the one the service acquired during create or startCommand.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        keepAlive.stop();
        assertEquals(KeepAliveService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // stop() only records the stop request, so the wake lock is checked after destroy, which
        // runs the service's teardown.
        service.destroy();
        assertFalse(wakeLock.isHeld());
    }
}
