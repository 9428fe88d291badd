/*
 * Lets JavaScript dismiss the native splash overlay. hide switches to the UI thread, asks
 * MainActivity.removeSplashOverlay to detach the overlay, and resolves true from that method's
 * completion callback. It rejects when the current activity is not a MainActivity.
 */
package com.altavan

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SplashScreenModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  
  override fun getName(): String {
    return "SplashScreen"
  }
  
  @ReactMethod
  fun hide(promise: Promise) {
    val activity = reactApplicationContext.currentActivity
    MainActivity.log(
      "native.splash.module.hide.received activity=${activity?.javaClass?.simpleName}"
    )
    if (activity is MainActivity) {
      activity.runOnUiThread {
        try {
          MainActivity.log("native.splash.module.hide.ui_thread.begin")
          // The callback is invoked on every path, including when no overlay exists, so the
          // promise still resolves.
          activity.removeSplashOverlay {
            MainActivity.log("native.splash.module.hide.resolve")
            promise.resolve(true)
          }
        } catch (e: Exception) {
          e.printStackTrace()
          promise.reject("SPLASH_HIDE_FAILED", e)
        }
      }
    } else {
      MainActivity.log("native.splash.module.hide.failed.no_activity")
      promise.reject("SPLASH_HIDE_NO_ACTIVITY", "Current activity is not MainActivity")
    }
  }
}
