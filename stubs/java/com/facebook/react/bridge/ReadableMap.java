// Stand-in for React Native's ReadableMap: a map that JS passes in or that native code resolves.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface ReadableMap {
    boolean hasKey(String name);

    String getString(String name);

    /** Reads any number, so a JS number (a double) reads as well as one put with putInt. */
    int getInt(String name);

    /** Nested maps and arrays come back as HashMap and ArrayList all the way down. */
    HashMap<String, Object> toHashMap();
}
