// Stand-in for React Native's WritableArray.
package com.facebook.react.bridge;

/**
 * Unlike React Native's WritableArray, this stub has no pushNull.
 */
public interface WritableArray {
    void pushString(String value);

    void pushInt(int value);

    void pushDouble(double value);

    void pushBoolean(boolean value);

    void pushMap(ReadableMap value);

    void pushArray(WritableArray value);
}
