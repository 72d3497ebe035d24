package com.sellanix.signal;

import static com.sellanix.messenger.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.facebook.react.bridge.ReadableMap;
import com.sellanix.messenger.Host;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalBridgeModuleTest {
    private static int port;
    private static Process keyserver;

    @BeforeClass
    public static void startKeyserver() throws Exception {
        port = Host.freePort();
        keyserver = Host.startKeyserver(port);
    }

    @AfterClass
    public static void stopKeyserver() {
        keyserver.destroy();
    }

    private static SignalBridgeModule device() {
        return (SignalBridgeModule) Host.modules().get("SignalBridge");
    }

    private static ReadableMap initialize(SignalBridgeModule device, String peerId, String transportDeviceId,
                                          ReadableMap identity, String preKeyState) throws Exception {
        return (ReadableMap) call(p -> device.initialize(
                peerId, "127.0.0.1", port, 1, identity, transportDeviceId, preKeyState, p)).value;
    }

    /** Initializes the device fresh and uploads its keys; gives the server's signalDeviceId. */
    private static int register(SignalBridgeModule device, String peerId, String transportDeviceId) throws Exception {
        ReadableMap keys = initialize(device, peerId, transportDeviceId, null, null);
        return ((ReadableMap) call(p -> device.uploadKeys(keys, p)).value).getInt("signalDeviceId");
    }

    private static Map<String, Object> resolved(Host.Call call) {
        assertEquals(null, call.code);
        return ((ReadableMap) call.value).toHashMap();
    }

    @Test
    public void initializeMakesIdentityAndPreKeys() throws Exception {
        Map<String, Object> keys = initialize(device(), "alice", "phone", null, null).toHashMap();
        assertEquals(33, Base64.getDecoder().decode((String) keys.get("identityKey")).length);
        assertEquals(1, ((Map<?, ?>) keys.get("signedPreKey")).get("id"));
        assertEquals(1, ((Map<?, ?>) keys.get("kyberPreKey")).get("id"));
        assertEquals(100, ((List<?>) keys.get("preKeys")).size());
    }

    @Test
    public void exportedStateRestoresSameKeysAndBadStateKeepsIdentity() throws Exception {
        SignalBridgeModule device = device();
        Map<String, Object> keys = initialize(device, "alice", "phone", null, null).toHashMap();
        ReadableMap identity = (ReadableMap) call(device::serializeIdentity).value;
        String state = (String) call(device::exportProtocolState).value;

        assertEquals(keys, initialize(device(), "alice", "phone", identity, state).toHashMap());

        Map<String, Object> fresh = initialize(device(), "alice", "phone", identity, "{not json").toHashMap();
        assertEquals(keys.get("identityKey"), fresh.get("identityKey"));
        assertEquals(keys.get("registrationId"), fresh.get("registrationId"));
        assertNotEquals(keys.get("signedPreKey"), fresh.get("signedPreKey"));
        assertEquals(100, ((List<?>) fresh.get("preKeys")).size());
    }

    @Test
    public void uploadKeysResolvesServerDeviceIdAndRejectsWithoutServer() throws Exception {
        assertEquals(1, register(device(), "carol", "phone"));
        assertEquals(2, register(device(), "carol", "tablet"));
        assertEquals(1, register(device(), "carol", "phone"));

        SignalBridgeModule offline = device();
        ReadableMap keys = (ReadableMap) call(p -> offline.initialize(
                "dave", "127.0.0.1", Host.freePort(), 1, null, "phone", null, p)).value;
        assertEquals("SIGNAL_UPLOAD_ERROR", call(p -> offline.uploadKeys(keys, p)).code);
    }

    @Test
    public void generateAndUploadPreKeysUploadsCurrentKeys() throws Exception {
        SignalBridgeModule erin = device();
        Map<String, Object> keys = initialize(erin, "erin", "phone", null, null).toHashMap();
        assertEquals(keys, resolved(call(erin::generateAndUploadPreKeys)));

        SignalBridgeModule frank = device();
        register(frank, "frank", "phone");
        assertEquals(3, resolved(call(p -> frank.encrypt("erin", 1, "hi", p))).get("type"));
    }

    @Test
    public void messagesDecryptBothWaysAndBadInputRejects() throws Exception {
        SignalBridgeModule alice = device();
        SignalBridgeModule bob = device();
        int aliceDevice = register(alice, "alice", "phone");
        int bobDevice = register(bob, "bob", "phone");

        String text = "Привет, Боб! \uD83D\uDC4B";
        Map<String, Object> hello = resolved(call(p -> alice.encrypt("bob", bobDevice, text, p)));
        assertEquals(3, hello.get("type"));
        assertEquals(text, call(p -> bob.decrypt("alice", aliceDevice, 3, (String) hello.get("body"), p)).value);

        Map<String, Object> reply = resolved(call(p -> bob.encrypt("alice", aliceDevice, "Hi, Alice", p)));
        assertEquals(2, reply.get("type"));
        assertEquals("Hi, Alice", call(p -> alice.decrypt("bob", bobDevice, 2, (String) reply.get("body"), p)).value);

        assertEquals("SIGNAL_ENCRYPT_ERROR", call(p -> alice.encrypt("nobody", 1, "hi", p)).code);

        byte[] body = Base64.getDecoder().decode((String) resolved(
                call(p -> alice.encrypt("bob", bobDevice, "again", p))).get("body"));
        body[body.length - 12] ^= 1;
        String changed = Base64.getEncoder().encodeToString(body);
        assertEquals("SIGNAL_DECRYPT_ERROR", call(p -> bob.decrypt("alice", aliceDevice, 2, changed, p)).code);
    }

    @Test
    public void resetSessionStartsOverWithNewBundle() throws Exception {
        SignalBridgeModule alice = device();
        SignalBridgeModule bob = device();
        int aliceDevice = register(alice, "alice", "phone");
        int bobDevice = register(bob, "bob", "phone");
        Map<String, Object> first = resolved(call(p -> alice.encrypt("bob", bobDevice, "one", p)));
        assertEquals("one", call(p -> bob.decrypt("alice", aliceDevice, 3, (String) first.get("body"), p)).value);

        call(p -> alice.resetSession("bob", bobDevice, p));
        Map<String, Object> second = resolved(call(p -> alice.encrypt("bob", bobDevice, "two", p)));
        assertEquals(3, second.get("type"));
        assertEquals("two", call(p -> bob.decrypt("alice", aliceDevice, 3, (String) second.get("body"), p)).value);
    }
}
