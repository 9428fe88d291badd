// Stand-in for React Native (see README): not the real library, only what this app calls.
// No JavaScript engine runs here: the host creates the one ReactApplicationContext and every
// package's native modules in it, where the JavaScript app (or a test playing it) finds them by name.
package com.facebook.react.defaults

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

object DefaultReactHost {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost {
    check(ReactNativeApplicationEntryPoint.loaded) { "loadReactNative was not called" }
    // A new context and host on every call, where React Native's getDefaultReactHost returns the
    // one host it first made.
    val reactContext = ReactApplicationContext(context)
    packageList
        .flatMap { it.createNativeModules(reactContext) }
        .forEach { reactContext.addNativeModule(it) }
    return object : ReactHost {
      override val currentReactContext: ReactContext = reactContext

      override fun onHostResume(activity: Activity?) = reactContext.onHostResume(activity)

      override fun onHostDestroy(activity: Activity?) = reactContext.onHostDestroy(activity)
    }
  }
}
