// Stand-in for React Native's NativeModule: JS reaches a module under the name it gives.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
