// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react.bridge;

import android.content.Context;

/** The one ReactContext of the application, which the React host hands to every package. */
public class ReactApplicationContext extends ReactContext {
  public ReactApplicationContext(Context context) {
    super(context.getApplicationContext());
  }
}
