/*
 * Builds the native modules that React Native registers for the app: one keep-alive, one
 * audio-routing and one Signal-bridge module, all over the context React Native passes in.
 */
package com.sellanix.messenger;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sellanix.audio.AudioRoutingModule;
import com.sellanix.keepalive.KeepAliveModule;
import com.sellanix.signal.SignalBridgeModule;

import java.util.Arrays;
import java.util.List;

/**
 * Hands the app's native modules to React Native, which reaches them from JS by their names.
 */
public class SellanixPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // Every call makes new instances, so each Host.modules() call in the tests gets module
        // objects that share nothing with earlier ones.
        return Arrays.asList(
                new KeepAliveModule(reactContext),
                new AudioRoutingModule(reactContext),
                new SignalBridgeModule(reactContext));
    }
}
