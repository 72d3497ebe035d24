/*
 * Does the React Native host's part in tests. modules() loads fresh module instances through
 * SellanixPackage, and call() runs one module method with a Call as its Promise and blocks until
 * it settles. freePort() and startKeyserver() bring up the Node key server that the Signal code
 * talks to, and each caller must destroy the returned Process when done.
 */
package com.sellanix.messenger;

import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Plays React Native's part for the tests and the example: loads the app's modules and answers calls. */
public final class Host {
    private Host() {}

    /** The modules that SellanixPackage hands to React Native, by the names JS uses. */
    public static Map<String, NativeModule> modules() {
        Map<String, NativeModule> byName = new HashMap<>();
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // A new context and package each time give modules that are independent of earlier calls;
        // if two modules shared a name, the later one would replace the earlier.
        for (NativeModule module : new SellanixPackage().createNativeModules(context)) {
            byName.put(module.getName(), module);
        }
        return byName;
    }

    /** Starts stubs/keyserver.js on a loopback port with the keystore the tests trust, once it listens. */
    public static Process startKeyserver(int port) throws Exception {
        // The trust store path and password come from the JVM's system properties; if either is
        // unset, the null argument makes start() throw NullPointerException.
        Process server = new ProcessBuilder("node", "stubs/keyserver.js", String.valueOf(port),
                System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"))
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, and stderr is merged so that a startup
        // error lands in the assertion message.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("keyserver did not start: " + line, line != null && line.contains("listening"));
        return server;
    }

    public static int freePort() throws Exception {
        // Port 0 lets the system pick a port. The socket is closed before the method returns, so
        // the port is free at that moment but nothing reserves it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A call from JS into a module, handed the Promise it settles. */
    public interface Job {
        void run(Call promise) throws Exception;
    }

    /** Makes the call and waits until the module settles its Promise. */
    public static Call call(Job job) throws Exception {
        Call call = new Call();
        // The job runs on the calling thread, so if it throws, the exception propagates without
        // any wait.
        job.run(call);
        return call.await();
    }

    /** The Promise that a JS call gets. */
    public static final class Call implements Promise {
        /**
         * The latch counts down on the first settle, and it makes the fields written before
         * countDown visible to the thread returning from await.
         */
        private final CountDownLatch settled = new CountDownLatch(1);
        public Object value;
        public String code;
        public String message;

        @Override public void resolve(Object value) { this.value = value; settled.countDown(); }
        @Override public void reject(String code, String message) { this.code = code; this.message = message; settled.countDown(); }
        @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }

        public Call await() throws InterruptedException {
            // Fails after 60 seconds instead of hanging when a module never settles its Promise.
            assertTrue("promise not settled", settled.await(60, TimeUnit.SECONDS));
            return this;
        }

        @Override
        public String toString() {
            // A ReadableMap is printed through toHashMap so that its entries show, not its object
            // identity.
            Object shown = value instanceof ReadableMap ? ((ReadableMap) value).toHashMap() : value;
            return code == null ? "resolved " + shown : "rejected " + code + ": " + message;
        }
    }
}
