// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.bridge;

/** Base of the app's native modules: each keeps the context it was created with. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    reactApplicationContext = reactContext;
  }

  protected final ReactApplicationContext getReactApplicationContext() {
    return reactApplicationContext;
  }
}
