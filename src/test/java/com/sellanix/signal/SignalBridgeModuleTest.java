/*
 * Exercises SignalBridgeModule end to end against one Node key server that is started for the
 * whole class. It covers key generation, saving and restoring state, uploading keys, and
 * encryption and decryption between peers. Each device() call gives a separate module that plays
 * one device. register initializes a device with fresh keys and uploads them, and peer wraps the
 * result into a Peer holding the server's signalDeviceId. The server is shared across tests, so
 * earlier registrations stay on it, and reused names such as alice and bob are registered again
 * under the same transport id.
 */
package com.sellanix.signal;

import static com.sellanix.messenger.Host.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.facebook.react.bridge.ReadableMap;
import com.sellanix.messenger.Host;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalBridgeModuleTest {
    /**
     * Shared by every test and set once in startKeyserver before any test runs.
     */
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

    /**
     * Fails the test if the Promise was rejected, then flattens the resolved map so it can be
     * compared.
     */
    private static Map<String, Object> resolved(Host.Call call) {
        assertEquals(null, call.code);
        return ((ReadableMap) call.value).toHashMap();
    }

    @Test
    public void initializeMakesIdentityAndPreKeys() throws Exception {
        Map<String, Object> keys = initialize(device(), "alice", "phone", null, null).toHashMap();
        // A fresh key set must hold an identity key that decodes from Base64 to 33 bytes, a signed
        // pre-key and a Kyber pre-key both with id 1, and 100 one-time pre-keys.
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

        // The identity plus the exported state must rebuild exactly the same key map, pre-keys
        // included.
        assertEquals(keys, initialize(device(), "alice", "phone", identity, state).toHashMap());

        // State that fails to parse keeps the identity and registration id, but yields a new
        // signed pre-key and a new set of 100 pre-keys.
        Map<String, Object> fresh = initialize(device(), "alice", "phone", identity, "{not json").toHashMap();
        assertEquals(keys.get("identityKey"), fresh.get("identityKey"));
        assertEquals(keys.get("registrationId"), fresh.get("registrationId"));
        assertNotEquals(keys.get("signedPreKey"), fresh.get("signedPreKey"));
        assertEquals(100, ((List<?>) fresh.get("preKeys")).size());
    }

    @Test
    public void uploadKeysResolvesServerDeviceIdAndRejectsWithoutServer() throws Exception {
        // The server numbers each peer's devices by transport id: carol's phone gets 1, her tablet
        // gets 2, and registering the phone again gives 1 once more.
        assertEquals(1, register(device(), "carol", "phone"));
        assertEquals(2, register(device(), "carol", "tablet"));
        assertEquals(1, register(device(), "carol", "phone"));

        SignalBridgeModule offline = device();
        // This port was just found free, so nothing listens on it, and the test expects uploadKeys
        // to reject with SIGNAL_UPLOAD_ERROR.
        ReadableMap keys = (ReadableMap) call(p -> offline.initialize(
                "dave", "127.0.0.1", Host.freePort(), 1, null, "phone", null, p)).value;
        assertEquals("SIGNAL_UPLOAD_ERROR", call(p -> offline.uploadKeys(keys, p)).code);
    }

    @Test
    public void generateAndUploadPreKeysUploadsCurrentKeys() throws Exception {
        SignalBridgeModule erin = device();
        Map<String, Object> keys = initialize(erin, "erin", "phone", null, null).toHashMap();
        // generateAndUploadPreKeys must resolve the same map that initialize gave. It must also
        // put those keys on the server without any uploadKeys call, since frank's encrypt to
        // erin's device 1 needs that bundle.
        assertEquals(keys, resolved(call(erin::generateAndUploadPreKeys)));

        Peer frank = peer("frank");
        assertEquals(3, resolved(call(p -> frank.module.encrypt("erin", 1, "hi", p))).get("type"));
    }

    @Test
    public void messagesDecryptBothWaysAndBadInputRejects() throws Exception {
        Peer alice = peer("alice");
        Peer bob = peer("bob");
        // The first message of a new session must come out as type 3, and bob's reply, over the
        // session that alice's message set up, as type 2.
        assertEquals(3, send(alice, bob, "Привет, Боб! \uD83D\uDC4B"));
        assertEquals(2, send(bob, alice, "Hi, Alice"));

        // Encrypting to a peer that has no keys on the server must reject.
        assertEquals("SIGNAL_ENCRYPT_ERROR", call(p -> alice.module.encrypt("nobody", 1, "hi", p)).code);

        byte[] body = Base64.getDecoder().decode((String) resolved(
                call(p -> alice.module.encrypt(bob.id, bob.device, "again", p))).get("body"));
        // Flips one bit inside the body, which bob must reject with SIGNAL_DECRYPT_ERROR instead
        // of returning altered text.
        body[body.length - 12] ^= 1;
        String changed = Base64.getEncoder().encodeToString(body);
        assertEquals("SIGNAL_DECRYPT_ERROR", call(p -> bob.module.decrypt(alice.id, alice.device, 2, changed, p)).code);
    }

    @Test
    public void resetSessionStartsOverWithNewBundle() throws Exception {
        Peer alice = peer("alice");
        Peer bob = peer("bob");
        send(alice, bob, "one");
        send(bob, alice, "two");

        // After the reset, alice's next message is type 3 again, as at the start, and send checks
        // that bob still decrypts it.
        call(p -> alice.module.resetSession(bob.id, bob.device, p));
        assertEquals(3, send(alice, bob, "three"));
    }

    @Test
    public void messagesInFlightAtOnceAllDecrypt() throws Exception {
        Peer alice = peer("alice");
        Peer bob = peer("bob");
        List<Host.Call> encrypted = new ArrayList<>();
        // All 30 encrypts start before any result is awaited, so the module may have several of
        // them in flight at once.
        for (int i = 0; i < 30; i++) {
            encrypted.add(new Host.Call());
            alice.module.encrypt(bob.id, bob.device, "message " + i, encrypted.get(i));
        }
        List<Host.Call> decrypted = new ArrayList<>();
        // Each decrypt is issued in send order as soon as its ciphertext arrives, and
        // decrypted.get(i) must then read "message i".
        for (Host.Call call : encrypted) {
            Map<String, Object> message = resolved(call.await());
            Host.Call decrypting = new Host.Call();
            bob.module.decrypt(alice.id, alice.device, (Integer) message.get("type"), (String) message.get("body"),
                    decrypting);
            decrypted.add(decrypting);
        }
        for (int i = 0; i < 30; i++) {
            assertEquals("message " + i, decrypted.get(i).await().value);
        }
    }

    @Test
    public void linkedDeviceWithoutKyberPreKeyIsRefused() throws Exception {
        SignalBridgeModule phone = device();
        register(phone, "gina", "phone");
        ReadableMap identity = (ReadableMap) call(phone::serializeIdentity).value;
        SignalBridgeModule tablet = device();
        // The tablet reuses the phone's identity, and its keys are uploaded without kyberPreKey,
        // wrapped by map because toHashMap gives a plain HashMap.
        HashMap<String, Object> keys = initialize(tablet, "gina", "tablet", identity, null).toHashMap();
        keys.remove("kyberPreKey");
        int tabletDevice = ((ReadableMap) call(p -> tablet.uploadKeys(map(keys), p)).value).getInt("signalDeviceId");

        // The phone must refuse to encrypt to a device whose bundle lacks a Kyber pre-key.
        assertEquals("SIGNAL_ENCRYPT_ERROR", call(p -> phone.encrypt("gina", tabletDevice, "hi", p)).code);
    }

    /** Keys as JS hands them to uploadKeys. */
    private static ReadableMap map(HashMap<String, Object> fields) {
        // getInt casts to Integer, which works for values that came from the Arguments stub, and
        // toHashMap hands back this same map, not a copy.
        return new ReadableMap() {
            @Override public boolean hasKey(String name) { return fields.containsKey(name); }
            @Override public String getString(String name) { return (String) fields.get(name); }
            @Override public int getInt(String name) { return (Integer) fields.get(name); }
            @Override public HashMap<String, Object> toHashMap() { return fields; }
        };
    }

    private record Peer(String id, SignalBridgeModule module, int device) {}

    private static Peer peer(String id) throws Exception {
        SignalBridgeModule module = device();
        return new Peer(id, module, register(module, id, "phone"));
    }

    /** Encrypts text from one peer to the other and checks that it decrypts; gives the message type. */
    private static int send(Peer from, Peer to, String text) throws Exception {
        // decrypt must resolve to exactly the text that was sent, and the returned type lets tests
        // check which kind of message encrypt produced.
        Map<String, Object> message = resolved(call(p -> from.module.encrypt(to.id, to.device, text, p)));
        int type = (Integer) message.get("type");
        assertEquals(text, call(p -> to.module.decrypt(from.id, from.device, type, (String) message.get("body"), p)).value);
        return type;
    }
}
