// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react

import android.app.Activity
import com.facebook.react.bridge.ReactContext

/** Runs the app's native modules and tells them which activity is in front. */
interface ReactHost {
  val currentReactContext: ReactContext?

  fun onHostResume(activity: Activity?)

  fun onHostDestroy(activity: Activity?)
}
