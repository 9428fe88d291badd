// Stand-in for React Native (see README): not the real library, only what this app calls.
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  /** React Native loads its native libraries here; the stand-in has none and only notes the call. */
  @Volatile
  var loaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loaded = true
  }
}
