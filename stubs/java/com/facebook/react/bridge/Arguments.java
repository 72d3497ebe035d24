// Stand-in for React Native's Arguments: makes the maps and arrays that native code hands back to JS,
// here plain Java collections.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Arguments {
    private Arguments() {}

    public static WritableMap createMap() {
        // Gives a plain Java map, whereas React Native's createMap gives a map backed by its
        // native code, so no native library is needed here.
        return new JavaMap();
    }

    public static WritableArray createArray() {
        return new JavaArray();
    }

    /** Nested maps and arrays become HashMap and ArrayList; other values stay as they are. */
    private static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof JavaArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : ((JavaArray) value).items) {
                list.add(toJava(item));
            }
            return list;
        }
        return value;
    }

    private static final class JavaMap implements WritableMap {
        private final Map<String, Object> entries = new HashMap<>();

        @Override public boolean hasKey(String name) { return entries.containsKey(name); }
        @Override public String getString(String name) { return (String) entries.get(name); }
        @Override public int getInt(String name) { return ((Number) entries.get(name)).intValue(); }

        @Override
        public HashMap<String, Object> toHashMap() {
            HashMap<String, Object> map = new HashMap<>();
            entries.forEach((key, value) -> map.put(key, toJava(value)));
            return map;
        }

        @Override public void putString(String key, String value) { entries.put(key, value); }
        /**
         * putInt stores an Integer, and toHashMap returns it as an Integer, whereas React Native's
         * toHashMap gives numbers back as Double.
         */
        @Override public void putInt(String key, int value) { entries.put(key, value); }
        @Override public void putDouble(String key, double value) { entries.put(key, value); }
        @Override public void putBoolean(String key, boolean value) { entries.put(key, value); }
        @Override public void putMap(String key, ReadableMap value) { entries.put(key, value); }
        @Override public void putArray(String key, WritableArray value) { entries.put(key, value); }
    }

    private static final class JavaArray implements WritableArray {
        private final List<Object> items = new ArrayList<>();

        @Override public void pushString(String value) { items.add(value); }
        @Override public void pushInt(int value) { items.add(value); }
        @Override public void pushDouble(double value) { items.add(value); }
        @Override public void pushBoolean(boolean value) { items.add(value); }
        @Override public void pushMap(ReadableMap value) { items.add(value); }
        @Override public void pushArray(WritableArray value) { items.add(value); }
    }
}
