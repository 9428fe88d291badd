// Stand-in for React Native (see README): not the real library, only what this app calls.
// The real maps and arrays live in native code; these keep their values in Java collections.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new MapOfValues();
  }

  public static WritableArray createArray() {
    return new ArrayOfValues();
  }

  private static final class MapOfValues extends LinkedHashMap<String, Object> implements WritableMap {
    /**
     * For a missing key these getters fail on unboxing null, where React Native's maps throw
     * NoSuchKeyException.
     */
    @Override public boolean getBoolean(String name) { return (Boolean) get(name); }
    @Override public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }
    @Override public int getInt(String name) { return ((Number) get(name)).intValue(); }
    @Override public String getString(String name) { return (String) get(name); }
    @Override public ReadableArray getArray(String name) { return (ReadableArray) get(name); }
    @Override public void putBoolean(String key, boolean value) { put(key, value); }
    @Override public void putDouble(String key, double value) { put(key, value); }
    @Override public void putInt(String key, int value) { put(key, value); }
    @Override public void putString(String key, String value) { put(key, value); }
    @Override public void putArray(String key, ReadableArray value) { put(key, value); }
  }

  private static final class ArrayOfValues extends ArrayList<Object> implements WritableArray {
    @Override public ReadableMap getMap(int index) { return (ReadableMap) get(index); }
    @Override public void pushMap(ReadableMap map) { add(map); }
  }
}
