/*
 * Checks AudioRoutingModule against Robolectric's shadowed AudioManager and NotificationManager.
 * Each test sets output devices, ringer mode, volumes or do-not-disturb on the shadows, then calls
 * the module as JS would. Query methods go through Host.call, which waits for the Promise. Routing
 * methods get a bare Host.Call that is never awaited, so the assertions after them hold only if
 * routing takes effect before the method returns. Robolectric gives each test a fresh application,
 * so state set in one test does not carry into the next.
 */
package com.sellanix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import com.sellanix.messenger.Host;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingModuleTest {
    private AudioRoutingModule audio;
    private AudioManager audioManager;

    @Before
    public void setUp() {
        // The module is fetched by its JS name through the same package React Native uses, and its
        // context wraps this same application, whose AudioManager the test drives.
        audio = (AudioRoutingModule) Host.modules().get("AudioRouting");
        audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    private static AudioDeviceInfo output(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private boolean bluetoothAvailable() throws Exception {
        // A rejected Promise leaves value null, and unboxing it throws NullPointerException
        // instead of failing an assertion.
        return (Boolean) Host.call(audio::isBluetoothAvailable).value;
    }

    private boolean audible() throws Exception {
        return (Boolean) Host.call(audio::isNotificationAudible).value;
    }

    @Test
    public void bluetoothIsAvailableOnlyWithScoOrA2dpOutput() throws Exception {
        // Speaker plus wired headset must read false, while SCO alone and A2DP alone each read
        // true, so either Bluetooth output type is enough.
        shadowOf(audioManager).setOutputDevices(Arrays.asList(
                output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), output(AudioDeviceInfo.TYPE_WIRED_HEADSET)));
        assertFalse(bluetoothAvailable());
        shadowOf(audioManager).setOutputDevices(Arrays.asList(output(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
        assertTrue(bluetoothAvailable());
        shadowOf(audioManager).setOutputDevices(Arrays.asList(output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)));
        assertTrue(bluetoothAvailable());
    }

    @Test
    public void routesSwitchScoAndSpeakerAndResetRestoresNormalMode() throws Exception {
        audio.routeToBluetooth(new Host.Call());
        assertTrue(audioManager.isBluetoothScoOn());
        assertFalse(audioManager.isSpeakerphoneOn());

        audio.routeToSpeaker(new Host.Call());
        assertFalse(audioManager.isBluetoothScoOn());
        assertTrue(audioManager.isSpeakerphoneOn());

        audio.routeToEarpiece(new Host.Call());
        assertFalse(audioManager.isSpeakerphoneOn());

        // Communication mode is set directly, so the test sees reset bring the mode back to normal
        // whatever the routing calls left behind.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audio.resetAudioRouting(new Host.Call());
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
    }

    @Test
    public void routingLeavesScoThatItDidNotStart() {
        // SCO is switched on outside the module, and routing to the speaker must leave it on, so
        // the module may turn off only SCO that it started itself.
        audioManager.setBluetoothScoOn(true);
        audio.routeToSpeaker(new Host.Call());
        assertTrue(audioManager.isBluetoothScoOn());
    }

    @Test
    public void notificationsAreAudibleOnlyWithRingerVolumesUpAndNoDoNotDisturb() throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        assertTrue(audible());

        for (int mode : new int[] {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE}) {
            audioManager.setRingerMode(mode);
            assertFalse(audible());
        }
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        // Each stream is zeroed in turn and set back to 5, so only one condition fails at each
        // check.
        for (int stream : new int[] {AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_RING}) {
            audioManager.setStreamVolume(stream, 0, 0);
            assertFalse(audible());
            audioManager.setStreamVolume(stream, 5, 0);
        }

        // With the ringer and both volumes up, priority-only do-not-disturb still counts as not
        // audible.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        assertFalse(audible());
    }
}
