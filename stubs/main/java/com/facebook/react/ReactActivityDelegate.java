// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/** Gives the activity its root view and tells the React host when the activity is in front. */
public class ReactActivityDelegate {
  private final Activity activity;

  /** The main component would render into the root view; no JavaScript runs in this stand-in. */
  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
  }

  protected ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    // An empty FrameLayout, where React Native renders the named main component here.
    activity.setContentView(new FrameLayout(activity));
  }

  public void onResume() {
    getReactHost().onHostResume(activity);
  }

  public void onDestroy() {
    getReactHost().onHostDestroy(activity);
  }
}
