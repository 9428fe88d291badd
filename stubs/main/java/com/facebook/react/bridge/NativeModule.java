// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.bridge;

/** A native module; the JavaScript app finds it by the name getName() returns. */
public interface NativeModule {
  String getName();
}
