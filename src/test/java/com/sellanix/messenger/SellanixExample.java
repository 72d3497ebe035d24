/*
 * Runs each module's jobs in turn and prints one line per result. For KeepAlive it covers start,
 * the service's foreground notification and wake lock, then stop and destroy. It calls every
 * AudioRouting method through Host.call, then runs a two-way Signal exchange between two devices
 * registered on a local key server. Two SignalBridge modules from separate Host.modules() calls
 * act as Alice's and Bob's devices, each keeping its own keys. Registration must come before
 * encryption, and each side decrypts with the sender's signalDeviceId returned by uploadKeys.
 */
package com.sellanix.messenger;

import static com.sellanix.messenger.Host.call;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.facebook.react.bridge.ReadableMap;
import com.sellanix.audio.AudioRoutingModule;
import com.sellanix.keepalive.KeepAliveModule;
import com.sellanix.keepalive.KeepAliveService;
import com.sellanix.signal.SignalBridgeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;

/**
 * The example: does React Native's part on Robolectric's Android, calling each job of the three modules
 * as JS would and printing what comes back. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class SellanixExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== KeepAlive");
        KeepAliveModule keepAlive = (KeepAliveModule) Host.modules().get("KeepAlive");
        keepAlive.start();
        // Robolectric records the start request instead of starting the service, so the service is
        // built from that Intent and taken through create and startCommand by hand.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("start() asked for " + started.getComponent().getClassName());
        ServiceController<KeepAliveService> service =
                Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        System.out.println("foreground notification " + shadow.getLastForegroundNotificationId()
                + ": channel " + notification.getChannelId()
                + ", title " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ", ongoing " + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                + ", icon " + app.getResources().getResourceEntryName(notification.getSmallIcon().getResId())
                + ", tap opens " + shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        System.out.println("wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());
        keepAlive.stop();
        System.out.println("stop() asked to stop " + shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // destroy runs the service's teardown, after which the latest wake lock is expected to
        // read as not held.
        System.out.println("service destroyed; wake lock held: " + ShadowPowerManager.getLatestWakeLock().isHeld());

        System.out.println("== AudioRouting");
        AudioRoutingModule audio = (AudioRoutingModule) Host.modules().get("AudioRouting");
        // Each line prints Call.toString, so a rejection shows its code and message instead of
        // throwing.
        System.out.println("isBluetoothAvailable: " + call(audio::isBluetoothAvailable));
        System.out.println("routeToBluetooth: " + call(audio::routeToBluetooth));
        System.out.println("routeToSpeaker: " + call(audio::routeToSpeaker));
        System.out.println("routeToEarpiece: " + call(audio::routeToEarpiece));
        System.out.println("resetAudioRouting: " + call(audio::resetAudioRouting));
        System.out.println("isNotificationAudible: " + call(audio::isNotificationAudible));

        System.out.println("== SignalBridge");
        int port = Host.freePort();
        // The server listens on the port just found free, and the finally block destroys it even
        // if a step throws.
        Process keyserver = Host.startKeyserver(port);
        try {
            SignalBridgeModule alice = (SignalBridgeModule) Host.modules().get("SignalBridge");
            SignalBridgeModule bob = (SignalBridgeModule) Host.modules().get("SignalBridge");
            int aliceDevice = register(alice, "alice", port);
            int bobDevice = register(bob, "bob", port);

            // Mixing Cyrillic with ASCII lets the printout show non-ASCII text coming back intact
            // from encryption and decryption.
            String hello = "Привет, Боб! Hello from alice";
            // encrypt resolves a map holding the message type and a String body, and decrypt needs
            // both, plus the sender's peer id and device number.
            ReadableMap sent = (ReadableMap) call(p -> alice.encrypt("bob", bobDevice, hello, p)).value;
            System.out.println("alice sent: " + hello + " (type " + sent.getInt("type") + ")");
            System.out.println("bob decrypted: " + call(p -> bob.decrypt(
                    "alice", aliceDevice, sent.getInt("type"), sent.getString("body"), p)));

            String answer = "Hi alice, bob here";
            // Bob answers over the session that Alice's first message created, so the printed type
            // can differ from hers.
            ReadableMap reply = (ReadableMap) call(p -> bob.encrypt("alice", aliceDevice, answer, p)).value;
            System.out.println("bob sent: " + answer + " (type " + reply.getInt("type") + ")");
            System.out.println("alice decrypted: " + call(p -> alice.decrypt(
                    "bob", bobDevice, reply.getInt("type"), reply.getString("body"), p)));
        } finally {
            keyserver.destroy();
        }
    }

    private static int register(SignalBridgeModule device, String peerId, int port) throws Exception {
        // A null identity and a null saved state make initialize create fresh keys, and the
        // transport device id is the peer id plus "-phone".
        ReadableMap keys = (ReadableMap) call(p -> device.initialize(
                peerId, "127.0.0.1", port, 1, null, peerId + "-phone", null, p)).value;
        System.out.println(peerId + " initialized: registrationId " + keys.getInt("registrationId"));
        Host.Call upload = call(p -> device.uploadKeys(keys, p));
        System.out.println(peerId + " uploadKeys: " + upload);
        // If uploadKeys rejects, value is null, and reading from it throws NullPointerException
        // after the rejection has been printed.
        return ((ReadableMap) upload.value).getInt("signalDeviceId");
    }
}
