// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.util.HashMap;
import java.util.Map;

/** The context the native modules share: the modules by name and the activity in front. */
public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new HashMap<>();
  private Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  /** Called by the React host for each module its packages create. */
  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  /** The module the JavaScript app calls under this name, or null. */
  public NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    // Only records the activity, where React Native's ReactContext also tells its lifecycle event
    // listeners.
    currentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (currentActivity == activity) {
      currentActivity = null;
    }
  }
}
