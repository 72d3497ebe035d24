/*
 * Gives React Native a native Signal protocol client. It creates or restores an identity and its
 * prekeys in an in-memory libsignal store, posts the public parts to a keyserver over HTTPS, and
 * encrypts and decrypts messages for remote peer devices. initialize must run first, because it
 * sets the store, the identity, the server address and the cached public prekey fields that every
 * other method reads. The private state lives only in memory, so JS keeps it by calling
 * serializeIdentity and exportProtocolState and passes the results back into initialize on the
 * next start. Encrypt and decrypt share one single-thread executor, and key uploads run on threads
 * of their own.
 */
package com.sellanix.signal;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.kem.KEMPublicKey;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;

/**
 * React Native bridge for the Signal libsignal client.
 * Crypto runs natively; keys are exchanged with the keyserver over HTTPS.
 */
public class SignalBridgeModule extends ReactContextBaseJavaModule {

    private static final String TAG = "SignalBridge";

    /** Number of one-time prekeys to generate at init. */
    private static final int PRE_KEY_COUNT = 100;

    /** Fixed ID for the single long-lived signed prekey. */
    private static final int SIGNED_PRE_KEY_ID = 1;

    /** Fixed ID for the single Kyber (PQ) prekey. */
    private static final int KYBER_PRE_KEY_ID = 1;

    /**
     * Content type for every keyserver POST; the request bodies are JSON strings built with
     * org.json.
     */
    private static final MediaType JSON_TYPE =
            MediaType.get("application/json; charset=utf-8");

    // ── State ─────────────────────────────────────────────────────────────────

    private InMemorySignalProtocolStore protocolStore;
    /**
     * Decoded from the persisted blob or freshly generated in initialize; its private key signs
     * the signed and Kyber prekeys, so restored prekey records only match this same identity.
     */
    private IdentityKeyPair identityKeyPair;
    /**
     * Lies in 1 to 16383 when generated here; it goes into the store, the upload payload and the
     * output of serializeIdentity.
     */
    private int registrationId;
    /**
     * Local peer ID, used unencoded as a path segment of the key-registration URL.
     */
    private String peerId;
    private int deviceId = 1;
    /**
     * Keyserver host and port, which getBaseUrl joins into an https URL with no path prefix.
     */
    private String serverHost;
    private int serverPort;
    /**
     * Last path segment of the registration URL; initialize falls back to the linked device ID as
     * a string when no stable ID is given.
     */
    private String transportDeviceId = "";

    // Cached prekey material — populated by initialize() so generateAndUploadPreKeys
    // can re-serialize without needing to hold ECKeyPair/KEMKeyPair references.
    private int cachedSpkId;
    /**
     * Set together with cachedSpkId, either by the restore path or by generation, so after
     * initialize all three describe the same stored record.
     */
    private String cachedSpkPublicKey;   // base64
    private String cachedSpkSignature;  // base64
    /**
     * ID of the Kyber record: 1 when generated here, or the ID carried by the restored record;
     * buildKpkMap and exportProtocolState load by it.
     */
    private int cachedKpkId;
    private String cachedKpkPublicKey;  // base64
    private String cachedKpkSignature;  // base64
    /**
     * Starts empty, so the loops over it do nothing before initialize; it is only ever replaced as
     * a whole, and every reader checks containsPreKey to skip IDs whose record is gone.
     */
    private int[] cachedPreKeyIds = new int[0];
    /**
     * Read only by generateAndUploadPreKeys; both initialize paths set it, one in
     * tryRestorePreKeyState and the other in generateAndStoreSignedPreKey.
     */
    private String cachedIdentityKey;   // base64

    // Shared HTTP client — reused for all keyserver calls
    private final OkHttpClient httpClient = new OkHttpClient();

    // Runs encrypt and decrypt one at a time: sessions in the store are read, ratcheted and written back
    private final ExecutorService cryptoExecutor = Executors.newSingleThreadExecutor();

    public SignalBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SignalBridge";
    }

    // ── Initialization ────────────────────────────────────────────────────────

    /**
     * Initialize the Signal protocol store for this device.
     */
    @ReactMethod
    public void initialize(
            String peerId,
            String serverHost,
            int serverPort,
            int linkedDeviceId,
            ReadableMap persistedIdentity,
            String stableTransportDeviceId,
            String persistedPreKeyState,
            Promise promise) {
        // Any exception, such as a malformed persisted identity or a failed key generation,
        // rejects with SIGNAL_INIT_ERROR; fields assigned before the failure keep their new
        // values.
        try {
            this.peerId = peerId;
            this.serverHost = serverHost;
            this.serverPort = serverPort;
            this.deviceId = linkedDeviceId;
            // Example: a null or empty stable ID with linkedDeviceId 2 gives transportDeviceId
            // "2"; any other stable ID is used verbatim.
            this.transportDeviceId = (stableTransportDeviceId == null || stableTransportDeviceId.isEmpty())
                    ? String.valueOf(linkedDeviceId)
                    : stableTransportDeviceId;

            boolean hasIdentity = false;
            // The blob has the shape that serializeIdentity resolves: the base64 key pair, with
            // registrationId read right after it.
            if (persistedIdentity != null && persistedIdentity.hasKey("identityKeyPair")) {
                byte[] keyPairBytes = Base64.decode(persistedIdentity.getString("identityKeyPair"), Base64.NO_WRAP);
                identityKeyPair = new IdentityKeyPair(keyPairBytes);
                registrationId = persistedIdentity.getInt("registrationId");
                hasIdentity = true;
                Log.d(TAG, "Restored persisted identity for " + peerId);
            } else {
                // Generate new identity
                identityKeyPair = IdentityKeyPair.generate();
                // nextInt(16383) returns 0 to 16382, so adding 1 keeps the ID in 1..16383 and
                // never 0.
                registrationId = new Random().nextInt(16383) + 1;
                Log.d(TAG, "Generated new identity for " + peerId);
            }

            // A new store is built on every call, so sessions and prekeys from an earlier
            // initialize are dropped; the steps below fill it again.
            protocolStore = new InMemorySignalProtocolStore(identityKeyPair, registrationId);

            // Try to restore prekey state from the JS-side persisted blob
            boolean restoredPreKeys = false;
            // Prekeys are restored only along with a persisted identity, because the signatures in
            // the blob were made with that identity's private key and could not match a freshly
            // generated one.
            if (hasIdentity && persistedPreKeyState != null && !persistedPreKeyState.isEmpty()) {
                restoredPreKeys = tryRestorePreKeyState(persistedPreKeyState);
            }

            // Build prekey bundle for upload
            WritableMap result = Arguments.createMap();
            result.putInt("registrationId", registrationId);
            result.putString("identityKey",
                    Base64.encodeToString(identityKeyPair.getPublicKey().serialize(), Base64.NO_WRAP));

            // Both branches give the same map shape: signedPreKey and kyberPreKey as {id,
            // publicKey, signature} and preKeys as a list of {id, publicKey}, beside
            // registrationId and identityKey, the same layout that generateAndUploadPreKeys posts.
            if (restoredPreKeys) {
                // Use restored keys
                result.putMap("signedPreKey", buildSpkMap());
                result.putMap("kyberPreKey", buildKpkMap());
                result.putArray("preKeys", buildPreKeysArr());
                Log.d(TAG, "Using restored prekey state: " + cachedPreKeyIds.length + " prekeys");
            } else {
                // Generate new keys and persist
                result.putMap("signedPreKey", generateAndStoreSignedPreKey());
                result.putMap("kyberPreKey", generateAndStoreKyberPreKey());
                result.putArray("preKeys", generateAndStorePreKeys());
                Log.d(TAG, "Generated fresh prekey state");
            }

            promise.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "initialize failed", e);
            promise.reject("SIGNAL_INIT_ERROR", e.getMessage(), e);
        }
    }

    /**
     * Attempt to restore prekey state from a JSON blob previously exported via
     * exportProtocolState. Returns true if all keys were successfully loaded.
     */
    private boolean tryRestorePreKeyState(String json) {
        try {
            // Expects the JSON written by exportProtocolState; only each entry's data field is
            // read, and the IDs come from the decoded records themselves.
            JSONObject state = new JSONObject(json);

            // Restore signed prekey
            JSONObject spkObj = state.getJSONObject("signedPreKey");
            SignedPreKeyRecord spk = new SignedPreKeyRecord(
                    Base64.decode(spkObj.getString("data"), Base64.NO_WRAP));
            // Each record is stored as soon as it parses; if a later section throws, those records
            // stay in the store while the method returns false and initialize generates and stores
            // fresh keys.
            protocolStore.storeSignedPreKey(spk.getId(), spk);
            cachedSpkId = spk.getId();
            cachedSpkPublicKey = Base64.encodeToString(
                    spk.getKeyPair().getPublicKey().serialize(), Base64.NO_WRAP);
            cachedSpkSignature = Base64.encodeToString(spk.getSignature(), Base64.NO_WRAP);

            // Restore Kyber prekey
            JSONObject kpkObj = state.getJSONObject("kyberPreKey");
            KyberPreKeyRecord kpk = new KyberPreKeyRecord(
                    Base64.decode(kpkObj.getString("data"), Base64.NO_WRAP));
            protocolStore.storeKyberPreKey(kpk.getId(), kpk);
            cachedKpkId = kpk.getId();
            cachedKpkPublicKey = Base64.encodeToString(
                    kpk.getKeyPair().getPublicKey().serialize(), Base64.NO_WRAP);
            cachedKpkSignature = Base64.encodeToString(kpk.getSignature(), Base64.NO_WRAP);

            // Restore one-time prekeys
            JSONArray preKeysArray = state.getJSONArray("preKeys");
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < preKeysArray.length(); i++) {
                JSONObject pkObj = preKeysArray.getJSONObject(i);
                PreKeyRecord pkr = new PreKeyRecord(
                        Base64.decode(pkObj.getString("data"), Base64.NO_WRAP));
                protocolStore.storePreKey(pkr.getId(), pkr);
                ids.add(pkr.getId());
            }
            // An empty preKeys array is accepted and gives an empty ID list, so initialize then
            // reports no one-time prekeys.
            cachedPreKeyIds = ids.stream().mapToInt(Integer::intValue).toArray();

            cachedIdentityKey = Base64.encodeToString(
                    identityKeyPair.getPublicKey().serialize(), Base64.NO_WRAP);
            // Reaching this point means all three sections decoded; a missing key, bad base64 or
            // bad record bytes all land in the catch and return false.
            return true;
        } catch (Exception e) {
            Log.w(TAG, "tryRestorePreKeyState failed, will generate fresh keys: " + e.getMessage());
            return false;
        }
    }

    /**
     * Signs the serialized public key of a new EC pair with the identity private key and stores
     * the record under SIGNED_PRE_KEY_ID, stamped with the current time. It caches the public key,
     * the signature and the identity public key for generateAndUploadPreKeys, and returns the
     * public {id, publicKey, signature} map.
     */
    private WritableMap generateAndStoreSignedPreKey() throws Exception {
        ECKeyPair spkKeyPair = ECKeyPair.generate();
        byte[] sig = identityKeyPair.getPrivateKey().calculateSignature(
                spkKeyPair.getPublicKey().serialize());
        SignedPreKeyRecord spk = new SignedPreKeyRecord(
                SIGNED_PRE_KEY_ID, System.currentTimeMillis(), spkKeyPair, sig);
        protocolStore.storeSignedPreKey(SIGNED_PRE_KEY_ID, spk);

        cachedSpkId = SIGNED_PRE_KEY_ID;
        cachedSpkPublicKey = Base64.encodeToString(spkKeyPair.getPublicKey().serialize(), Base64.NO_WRAP);
        cachedSpkSignature = Base64.encodeToString(sig, Base64.NO_WRAP);
        cachedIdentityKey = Base64.encodeToString(identityKeyPair.getPublicKey().serialize(), Base64.NO_WRAP);

        WritableMap map = Arguments.createMap();
        map.putInt("id", SIGNED_PRE_KEY_ID);
        map.putString("publicKey", cachedSpkPublicKey);
        map.putString("signature", cachedSpkSignature);
        return map;
    }

    /**
     * Follows the same pattern as the signed prekey, but with a KYBER_1024 KEM pair stored under
     * KYBER_PRE_KEY_ID; the identity key signs the serialized KEM public key.
     */
    private WritableMap generateAndStoreKyberPreKey() throws Exception {
        KEMKeyPair kyberKeyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        byte[] sig = identityKeyPair.getPrivateKey().calculateSignature(
                kyberKeyPair.getPublicKey().serialize());
        KyberPreKeyRecord kpk = new KyberPreKeyRecord(
                KYBER_PRE_KEY_ID, System.currentTimeMillis(), kyberKeyPair, sig);
        protocolStore.storeKyberPreKey(KYBER_PRE_KEY_ID, kpk);

        cachedKpkId = KYBER_PRE_KEY_ID;
        cachedKpkPublicKey = Base64.encodeToString(kyberKeyPair.getPublicKey().serialize(), Base64.NO_WRAP);
        cachedKpkSignature = Base64.encodeToString(sig, Base64.NO_WRAP);

        WritableMap map = Arguments.createMap();
        map.putInt("id", KYBER_PRE_KEY_ID);
        map.putString("publicKey", cachedKpkPublicKey);
        map.putString("signature", cachedKpkSignature);
        return map;
    }

    /**
     * Creates PRE_KEY_COUNT EC prekeys with IDs 1 through 100 and stores each one;
     * cachedPreKeyIds[id - 1] = id, so the array reads 1, 2, ..., 100 in order. Only the public
     * halves go into the returned list.
     */
    private WritableArray generateAndStorePreKeys() {
        WritableArray array = Arguments.createArray();
        cachedPreKeyIds = new int[PRE_KEY_COUNT];
        for (int id = 1; id <= PRE_KEY_COUNT; id++) {
            ECKeyPair pk = ECKeyPair.generate();
            protocolStore.storePreKey(id, new PreKeyRecord(id, pk));
            cachedPreKeyIds[id - 1] = id;

            WritableMap pkMap = Arguments.createMap();
            pkMap.putInt("id", id);
            pkMap.putString("publicKey", Base64.encodeToString(pk.getPublicKey().serialize(), Base64.NO_WRAP));
            array.pushMap(pkMap);
        }
        return array;
    }

    /**
     * Reads the record back by cachedSpkId, so the restore step must have set that ID first; a
     * record absent from the store throws and makes initialize reject.
     */
    private WritableMap buildSpkMap() throws Exception {
        SignedPreKeyRecord spk = protocolStore.loadSignedPreKey(cachedSpkId);
        WritableMap map = Arguments.createMap();
        map.putInt("id", cachedSpkId);
        map.putString("publicKey", Base64.encodeToString(spk.getKeyPair().getPublicKey().serialize(), Base64.NO_WRAP));
        map.putString("signature", Base64.encodeToString(spk.getSignature(), Base64.NO_WRAP));
        return map;
    }

    /**
     * Kyber counterpart of buildSpkMap, loading by cachedKpkId with the same failure behaviour.
     */
    private WritableMap buildKpkMap() throws Exception {
        KyberPreKeyRecord kpk = protocolStore.loadKyberPreKey(cachedKpkId);
        WritableMap map = Arguments.createMap();
        map.putInt("id", cachedKpkId);
        map.putString("publicKey", Base64.encodeToString(kpk.getKeyPair().getPublicKey().serialize(), Base64.NO_WRAP));
        map.putString("signature", Base64.encodeToString(kpk.getSignature(), Base64.NO_WRAP));
        return map;
    }

    /**
     * Lists the public keys, in cached order, for the cached IDs still present in the store;
     * absent IDs are skipped rather than failing.
     */
    private WritableArray buildPreKeysArr() throws Exception {
        WritableArray array = Arguments.createArray();
        for (int id : cachedPreKeyIds) {
            if (protocolStore.containsPreKey(id)) {
                PreKeyRecord pk = protocolStore.loadPreKey(id);
                WritableMap map = Arguments.createMap();
                map.putInt("id", id);
                map.putString("publicKey",
                        Base64.encodeToString(pk.getKeyPair().getPublicKey().serialize(), Base64.NO_WRAP));
                array.pushMap(map);
            }
        }
        return array;
    }

    // ── State export ──────────────────────────────────────────────────────────

    /**
     * Export the current private prekey state (SignedPreKey, KyberPreKey, and
     * one-time PreKeys) as a JSON string so JS can persist it.
     */
    @ReactMethod
    public void exportProtocolState(Promise promise) {
        // Writes the full serialized records, private keys included, as base64 in the shape
        // tryRestorePreKeyState reads; called before initialize, the null store throws and the
        // promise rejects with SIGNAL_EXPORT_ERROR.
        try {
            JSONObject state = new JSONObject();

            // Signed PreKey
            SignedPreKeyRecord spk = protocolStore.loadSignedPreKey(cachedSpkId);
            JSONObject spkObj = new JSONObject();
            spkObj.put("id", cachedSpkId);
            spkObj.put("data", Base64.encodeToString(spk.serialize(), Base64.NO_WRAP));
            state.put("signedPreKey", spkObj);

            // Kyber PreKey
            KyberPreKeyRecord kpk = protocolStore.loadKyberPreKey(cachedKpkId);
            JSONObject kpkObj = new JSONObject();
            kpkObj.put("id", cachedKpkId);
            kpkObj.put("data", Base64.encodeToString(kpk.serialize(), Base64.NO_WRAP));
            state.put("kyberPreKey", kpkObj);

            // One-time PreKeys still present in the store
            JSONArray preKeysArr = new JSONArray();
            // Only one-time prekeys still in the store are written, so a later restore gets
            // exactly the remaining set.
            for (int id : cachedPreKeyIds) {
                if (protocolStore.containsPreKey(id)) {
                    PreKeyRecord pk = protocolStore.loadPreKey(id);
                    JSONObject pkObj = new JSONObject();
                    pkObj.put("id", id);
                    pkObj.put("data", Base64.encodeToString(pk.serialize(), Base64.NO_WRAP));
                    preKeysArr.put(pkObj);
                }
            }
            state.put("preKeys", preKeysArr);

            // Resolves with a JSON string, not a map, which is the form initialize takes as
            // persistedPreKeyState.
            promise.resolve(state.toString());
        } catch (Exception e) {
            Log.e(TAG, "exportProtocolState failed", e);
            promise.reject("SIGNAL_EXPORT_ERROR", e.getMessage(), e);
        }
    }

    /** Serialize the current identity keypair for persistence. */
    @ReactMethod
    public void serializeIdentity(Promise promise) {
        // The map holds exactly the two keys that initialize reads from persistedIdentity; before
        // initialize, identityKeyPair is null, so the call throws and rejects with
        // SIGNAL_SERIALIZE_ERROR.
        try {
            WritableMap result = Arguments.createMap();
            result.putString("identityKeyPair",
                    Base64.encodeToString(identityKeyPair.serialize(), Base64.NO_WRAP));
            result.putInt("registrationId", registrationId);
            promise.resolve(result);
        } catch (Exception e) {
            promise.reject("SIGNAL_SERIALIZE_ERROR", e.getMessage(), e);
        }
    }

    // ── Key upload ────────────────────────────────────────────────────────────

    /**
     * Upload the provided PreKeyBundle JSON to the keyserver so other peers can
     * establish sessions with this device. Resolves with the server-assigned
     * signalDeviceId when the response contains one.
     */
    @ReactMethod
    public void uploadKeys(ReadableMap keysMap, Promise promise) {
        // Each call starts its own thread for the blocking HTTP request rather than using
        // cryptoExecutor, so uploads never queue behind encryption and several can be in flight at
        // once.
        new Thread(() -> {
            try {
                String url = getBaseUrl() + "/keys/register/" + peerId + "/" + transportDeviceId;
                // keysMap is converted recursively and sent unchanged; nothing here checks its
                // fields.
                JSONObject body = readableMapToJson(keysMap);

                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(body.toString(), JSON_TYPE))
                        .build();

                // try-with-resources closes the response on every path, including the early reject
                // on a non-2xx status.
                try (Response resp = httpClient.newCall(request).execute()) {
                    if (!resp.isSuccessful()) {
                        promise.reject("SIGNAL_UPLOAD_ERROR",
                                "HTTP " + resp.code());
                        return;
                    }
                    WritableMap result = Arguments.createMap();
                    // The body is optional: a body that doesn't parse, or one without
                    // signalDeviceId, still resolves, with an empty map.
                    if (resp.body() != null) {
                        try {
                            JSONObject json = new JSONObject(resp.body().string());
                            if (json.has("signalDeviceId")) {
                                result.putInt("signalDeviceId",
                                        json.getInt("signalDeviceId"));
                            }
                        } catch (JSONException ignored) {}
                    }
                    promise.resolve(result);
                }
            } catch (Exception e) {
                promise.reject("SIGNAL_UPLOAD_ERROR", e.getMessage(), e);
            }
        }).start();
    }

    // ── Encrypt / Decrypt ─────────────────────────────────────────────────────

    /**
     * Encrypt plaintext for recipientId.
     */
    @ReactMethod
    public void encrypt(
            String recipientId,
            int recipientDeviceId,
            String plaintext,
            Promise promise) {
        // Runs on the single crypto thread, so two calls never read and ratchet a session at once;
        // when no session exists, the network fetch in establishSession also runs here and delays
        // every queued encrypt and decrypt until it returns.
        cryptoExecutor.execute(() -> {
            try {
                SignalProtocolAddress address = new SignalProtocolAddress(
                        recipientId, recipientDeviceId);

                // The check and the session build happen inside the same task, so when two
                // encrypts to a new address are queued, the second finds the session the first
                // built and fetches no bundle.
                if (!protocolStore.containsSession(address)) {
                    establishSession(recipientId, recipientDeviceId);
                }

                SessionCipher cipher = new SessionCipher(protocolStore, address);
                // Encoded as UTF-8 here and decoded as UTF-8 in decrypt, so strings round-trip.
                CiphertextMessage encrypted = cipher.encrypt(
                        plaintext.getBytes(StandardCharsets.UTF_8));

                WritableMap result = Arguments.createMap();
                // The receiver must hand this same type back to decrypt to pick the parser; a
                // session built from a bundle yields PreKey messages until the peer replies, and
                // plain Signal messages after that.
                result.putInt("type", encrypted.getType());
                result.putString("body",
                        Base64.encodeToString(encrypted.serialize(), Base64.NO_WRAP));
                promise.resolve(result);
            } catch (Exception e) {
                Log.e(TAG, "encrypt failed for " + recipientId, e);
                promise.reject("SIGNAL_ENCRYPT_ERROR", e.getMessage(), e);
            }
        });
    }

    /**
     * Decrypt ciphertext from senderId.
     */
    @ReactMethod
    public void decrypt(
            String senderId,
            int senderDeviceId,
            int messageType,
            String body,
            Promise promise) {
        // Queued on the same executor as encrypt, so decryption and encryption against the one
        // store never overlap.
        cryptoExecutor.execute(() -> {
            try {
                SignalProtocolAddress address = new SignalProtocolAddress(
                        senderId, senderDeviceId);
                // Bad base64 or a malformed message throws here or in the parser and rejects with
                // SIGNAL_DECRYPT_ERROR.
                byte[] bodyBytes = Base64.decode(body, Base64.NO_WRAP);

                byte[] plaintext;
                // Only PREKEY_TYPE selects the PreKey parser; every other value is parsed as a
                // plain SignalMessage, which needs a session already stored for this address.
                if (messageType == CiphertextMessage.PREKEY_TYPE) {
                    // PreKey message — establishes a new session
                    PreKeySignalMessage preKeyMsg = new PreKeySignalMessage(bodyBytes);
                    SessionCipher cipher = new SessionCipher(protocolStore, address);
                    // Decrypting a PreKey message sets up the session for this sender from the
                    // local prekeys, and the library consumes the one-time prekey the message
                    // names; this is why readers of cachedPreKeyIds check containsPreKey.
                    plaintext = cipher.decrypt(preKeyMsg);
                } else {
                    // Regular signal message — uses existing session
                    SignalMessage msg = new SignalMessage(bodyBytes);
                    SessionCipher cipher = new SessionCipher(protocolStore, address);
                    plaintext = cipher.decrypt(msg);
                }

                // Decoded as UTF-8, matching how encrypt encoded the text.
                promise.resolve(new String(plaintext, StandardCharsets.UTF_8));
            } catch (Exception e) {
                Log.e(TAG, "decrypt failed from " + senderId, e);
                promise.reject("SIGNAL_DECRYPT_ERROR", e.getMessage(), e);
            }
        });
    }

    // ── Pre-key upload ────────────────────────────────────────────────────────

    /**
     * Re-upload the current identity, signed prekey, Kyber prekey and the
     * one-time prekeys still in the store to the server.
     */
    @ReactMethod
    public void generateAndUploadPreKeys(Promise promise) {
        // No new keys are created here: the method re-posts the cached identity key, the signed
        // and Kyber prekeys and the remaining one-time prekeys to the registration URL that
        // uploadKeys uses.
        new Thread(() -> {
            try {
                // Reload cached pub key entries from the in-memory store to build
                // fresh arrays to re-upload (re-post of current set).
                JSONArray preKeysJson = new JSONArray();
                // Consumed IDs are skipped, so after some PreKey messages the upload carries fewer
                // than 100 one-time prekeys, and none are replenished.
                for (int id : cachedPreKeyIds) {
                    if (protocolStore.containsPreKey(id)) {
                        PreKeyRecord pk = protocolStore.loadPreKey(id);
                        JSONObject entry = new JSONObject();
                        entry.put("id", id);
                        entry.put("publicKey",
                                Base64.encodeToString(
                                        pk.getKeyPair().getPublicKey().serialize(),
                                        Base64.NO_WRAP));
                        preKeysJson.put(entry);
                    }
                }

                JSONObject payload = new JSONObject();
                payload.put("registrationId", registrationId);
                payload.put("identityKey", cachedIdentityKey);

                JSONObject spkObj = new JSONObject();
                spkObj.put("id", cachedSpkId);
                spkObj.put("publicKey", cachedSpkPublicKey);
                spkObj.put("signature", cachedSpkSignature);
                payload.put("signedPreKey", spkObj);

                JSONObject kpkObj = new JSONObject();
                kpkObj.put("id", cachedKpkId);
                kpkObj.put("publicKey", cachedKpkPublicKey);
                kpkObj.put("signature", cachedKpkSignature);
                payload.put("kyberPreKey", kpkObj);

                payload.put("preKeys", preKeysJson);

                String url = getBaseUrl() + "/keys/register/" + peerId + "/" + transportDeviceId;
                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(payload.toString(), JSON_TYPE))
                        .build();

                // The response body is never read; any 2xx status counts as success.
                try (Response resp = httpClient.newCall(request).execute()) {
                    if (!resp.isSuccessful()) {
                        promise.reject("SIGNAL_UPLOAD_ERROR", "HTTP " + resp.code());
                        return;
                    }
                }
                // Resolves with the payload that was posted, converted for JS; registrationId and
                // the IDs come back as ints and the keys as strings.
                promise.resolve(jsonToWritableMap(payload));
            } catch (Exception e) {
                Log.e(TAG, "generateAndUploadPreKeys failed", e);
                promise.reject("SIGNAL_KEYGEN_ERROR", e.getMessage(), e);
            }
        }).start();
    }

    // ── Session reset ─────────────────────────────────────────────────────────

    /**
     * Wipe the Signal session for a specific remote peer+device.
     */
    @ReactMethod
    public void resetSession(
            String remote,
            int deviceId,
            Promise promise) {
        // Runs directly on the calling thread, not on cryptoExecutor; the deviceId parameter
        // shadows the field, so the address uses the caller's value. The promise resolves with
        // null whether or not a session existed.
        try {
            SignalProtocolAddress address = new SignalProtocolAddress(remote, deviceId);
            if (protocolStore.containsSession(address)) {
                protocolStore.deleteSession(address);
            }
            Log.d(TAG, "Session reset for " + remote + ":" + deviceId);
            promise.resolve(null);
        } catch (Exception e) {
            Log.e(TAG, "resetSession failed for " + remote, e);
            promise.reject("SIGNAL_RESET_ERROR", e.getMessage(), e);
        }
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    /**
     * Fetch the remote peer's PreKeyBundle from the keyserver and use
     * SessionBuilder to establish a new Signal session.
     */
    private void establishSession(String remote, int deviceId) throws Exception {
        String url = getBaseUrl() + "/keys/bundle/" + remote + "/" + deviceId;
        Request request = new Request.Builder().url(url).get().build();

        try (Response resp = httpClient.newCall(request).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("No keys for " + remote + ": HTTP " + resp.code());
            }

            // Required fields are registrationId, identityKey and signedPreKey with its id,
            // publicKey and signature; if one is absent, the org.json getter throws.
            JSONObject json = new JSONObject(resp.body().string());

            // Parse identity key
            byte[] identityKeyBytes = Base64.decode(json.getString("identityKey"), Base64.NO_WRAP);
            ECPublicKey identityPublicKey = new ECPublicKey(identityKeyBytes);

            // Parse signed prekey
            JSONObject spk = json.getJSONObject("signedPreKey");
            ECPublicKey spkPublic =
                    new ECPublicKey(Base64.decode(spk.getString("publicKey"), Base64.NO_WRAP));
            byte[] spkSig = Base64.decode(spk.getString("signature"), Base64.NO_WRAP);

            // Optional one-time prekey
            ECPublicKey otpkPublic = null;
            int otpkId = -1;
            if (json.has("preKey") && !json.isNull("preKey")) {
                JSONObject otpk = json.getJSONObject("preKey");
                otpkPublic = new ECPublicKey(Base64.decode(otpk.getString("publicKey"), Base64.NO_WRAP));
                otpkId = otpk.getInt("id");
            }

            // Kyber prekey.
            int kpkId;
            KEMPublicKey kpkPublic;
            byte[] kpkSig;
            if (json.has("kyberPreKey") && !json.isNull("kyberPreKey")) {
                JSONObject kpk = json.getJSONObject("kyberPreKey");
                kpkId = kpk.getInt("id");
                kpkPublic = new KEMPublicKey(Base64.decode(kpk.getString("publicKey"), Base64.NO_WRAP));
                kpkSig = Base64.decode(kpk.getString("signature"), Base64.NO_WRAP);
            } else {
                // No Kyber prekey in the bundle: only one signed by the peer's identity can build a session.
                throw new IOException("No Kyber prekey for " + remote + ": " + deviceId);
            }

            // The deviceId argument, not any value from the JSON, becomes the bundle's device ID
            // and the session address, so the session is stored under exactly the address that
            // encrypt checked.
            PreKeyBundle bundle = new PreKeyBundle(
                    json.getInt("registrationId"),
                    deviceId,
                    otpkId,
                    otpkPublic,
                    spk.getInt("id"),
                    spkPublic,
                    spkSig,
                    new IdentityKey(identityPublicKey),
                    kpkId,
                    kpkPublic,
                    kpkSig
            );

            SignalProtocolAddress address = new SignalProtocolAddress(remote, deviceId);
            SessionBuilder builder = new SessionBuilder(protocolStore, address);
            // process checks the prekey signatures against the bundle's identity key before
            // storing the new session; a failed check throws out of encrypt.
            builder.process(bundle);
        }
    }

    /**
     * Has no trailing slash, so every caller appends a path that begins with /.
     */
    private String getBaseUrl() {
        return "https://" + serverHost + ":" + serverPort;
    }

    /** Convert a ReadableMap to a JSONObject (shallow + nested). */
    @SuppressWarnings("unchecked")
    private JSONObject readableMapToJson(ReadableMap map) throws JSONException {
        // toHashMap turns nested maps and arrays into Map and List values, which mapToJson and
        // listToJson recurse into; a null becomes JSONObject.NULL so that put keeps the key
        // instead of dropping it.
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            Object val = entry.getValue();
            if (val instanceof Map) {
                obj.put(entry.getKey(), mapToJson((Map<String, Object>) val));
            } else if (val instanceof List) {
                obj.put(entry.getKey(), listToJson((List<Object>) val));
            } else {
                obj.put(entry.getKey(), val != null ? val : JSONObject.NULL);
            }
        }
        return obj;
    }

    /**
     * Same conversion as readableMapToJson, for maps already in Java form; numbers, strings and
     * booleans are put as they are.
     */
    @SuppressWarnings("unchecked")
    private JSONObject mapToJson(Map<String, Object> map) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Map) {
                obj.put(e.getKey(), mapToJson((Map<String, Object>) v));
            } else if (v instanceof List) {
                obj.put(e.getKey(), listToJson((List<Object>) v));
            } else {
                obj.put(e.getKey(), v != null ? v : JSONObject.NULL);
            }
        }
        return obj;
    }

    /**
     * List counterpart of mapToJson; it keeps the order and turns null elements into
     * JSONObject.NULL.
     */
    @SuppressWarnings("unchecked")
    private JSONArray listToJson(List<Object> list) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Object v : list) {
            if (v instanceof Map) {
                arr.put(mapToJson((Map<String, Object>) v));
            } else if (v instanceof List) {
                arr.put(listToJson((List<Object>) v));
            } else {
                arr.put(v != null ? v : JSONObject.NULL);
            }
        }
        return arr;
    }

    /** Convert a JSONObject to a WritableMap for resolving JS promises. */
    private WritableMap jsonToWritableMap(JSONObject obj) throws JSONException {
        // Copies only nested objects and arrays and String, Integer, Double and Boolean values;
        // anything else, such as a Long or JSONObject.NULL, is skipped, and its key is absent from
        // the result.
        WritableMap map = Arguments.createMap();
        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
            String key = it.next();
            Object val = obj.get(key);
            if (val instanceof JSONObject) {
                map.putMap(key, jsonToWritableMap((JSONObject) val));
            } else if (val instanceof JSONArray) {
                map.putArray(key, jsonToWritableArray((JSONArray) val));
            } else if (val instanceof String) {
                map.putString(key, (String) val);
            } else if (val instanceof Integer) {
                map.putInt(key, (Integer) val);
            } else if (val instanceof Double) {
                map.putDouble(key, (Double) val);
            } else if (val instanceof Boolean) {
                map.putBoolean(key, (Boolean) val);
            }
        }
        return map;
    }

    /**
     * Array counterpart of jsonToWritableMap with the same type rules; an unsupported element is
     * dropped, so each later element sits one index lower than in the source.
     */
    private WritableArray jsonToWritableArray(JSONArray arr) throws JSONException {
        WritableArray writable = Arguments.createArray();
        for (int i = 0; i < arr.length(); i++) {
            Object val = arr.get(i);
            if (val instanceof JSONObject) {
                writable.pushMap(jsonToWritableMap((JSONObject) val));
            } else if (val instanceof JSONArray) {
                writable.pushArray(jsonToWritableArray((JSONArray) val));
            } else if (val instanceof String) {
                writable.pushString((String) val);
            } else if (val instanceof Integer) {
                writable.pushInt((Integer) val);
            } else if (val instanceof Double) {
                writable.pushDouble((Double) val);
            } else if (val instanceof Boolean) {
                writable.pushBoolean((Boolean) val);
            }
        }
        return writable;
    }
}
