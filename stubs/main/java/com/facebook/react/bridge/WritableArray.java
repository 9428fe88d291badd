// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap map);
}
