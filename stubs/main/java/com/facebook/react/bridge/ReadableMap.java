// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean getBoolean(String name);

  double getDouble(String name);

  int getInt(String name);

  String getString(String name);

  ReadableArray getArray(String name);
}
