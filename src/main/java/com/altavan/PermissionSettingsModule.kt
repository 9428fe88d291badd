/*
 * Exposed to JavaScript as PermissionSettings; openAppSettings opens the system details screen for
 * this app, returns nothing, and only prints a failure.
 */
package com.altavan

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PermissionSettingsModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  
  override fun getName(): String {
    return "PermissionSettings"
  }
  
  @ReactMethod
  fun openAppSettings() {
    try {
      val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
      // A package: URI carrying this app's package name tells the settings screen which app to
      // show.
      intent.data = Uri.fromParts("package", reactApplicationContext.packageName, null)
      // Required because the activity is started from the application context rather than from an
      // Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(intent)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
