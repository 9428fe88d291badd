/*
 * Exposes to JavaScript, under the name PermissionChecker, a check and a runtime request for the
 * read-contacts and read-call-log permissions. Each resolves a map with booleans contacts and
 * callLog. A request stores its promise in permissionPromise and asks only for permissions not yet
 * granted, through the activity's PermissionAwareActivity interface. Its listener passes the
 * answer to handlePermissionResult, which resolves and clears that promise. Only one request may
 * be outstanding; further calls are rejected until the first is answered.
 */
package com.altavan

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.PermissionAwareActivity
import com.facebook.react.modules.core.PermissionListener

class PermissionModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  
  companion object {
    /**
     * Used both when asking and when filtering listener callbacks, so results carrying any other
     * code are left alone.
     */
    private const val PERMISSIONS_REQUEST_CODE = 1001
  }
  
  private var permissionPromise: Promise? = null
  private var requestedPermissions: Array<String>? = null
  
  override fun getName(): String {
    return "PermissionChecker"
  }
  
  @ReactMethod
  fun checkPermissions(promise: Promise) {
    // Reports the current grant state only and never shows a system prompt.
    try {
      val hasContacts = ContextCompat.checkSelfPermission(
        reactApplicationContext,
        Manifest.permission.READ_CONTACTS
      ) == PackageManager.PERMISSION_GRANTED
      
      val hasCallLog = ContextCompat.checkSelfPermission(
        reactApplicationContext,
        Manifest.permission.READ_CALL_LOG
      ) == PackageManager.PERMISSION_GRANTED
      
      val result = Arguments.createMap()
      result.putBoolean("contacts", hasContacts)
      result.putBoolean("callLog", hasCallLog)
      
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("ERROR", "Failed to check permissions: ${e.message}")
    }
  }
  
  @ReactMethod
  fun requestPermissions(promise: Promise) {
    try {
      val activity = reactApplicationContext.currentActivity
      if (activity == null) {
        promise.reject("NO_ACTIVITY", "No current activity")
        return
      }
      
      // Check if there's already a pending request
      if (permissionPromise != null) {
        promise.reject("PENDING_REQUEST", "A permission request is already in progress")
        return
      }
      
      // From here on, every early exit must clear permissionPromise, as the branches below do, or
      // later requests would be rejected as pending.
      permissionPromise = promise
      
      // Only missing permissions are requested; for example, with contacts granted and call log
      // not, the array is just READ_CALL_LOG.
      val permissions = mutableListOf<String>()
      if (ContextCompat.checkSelfPermission(
          activity,
          Manifest.permission.READ_CONTACTS
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        permissions.add(Manifest.permission.READ_CONTACTS)
      }
      
      if (ContextCompat.checkSelfPermission(
          activity,
          Manifest.permission.READ_CALL_LOG
        ) != PackageManager.PERMISSION_GRANTED
      ) {
        permissions.add(Manifest.permission.READ_CALL_LOG)
      }
      
      // Both are already granted, so the promise resolves immediately without a dialog.
      if (permissions.isEmpty()) {
        val result = Arguments.createMap()
        result.putBoolean("contacts", true)
        result.putBoolean("callLog", true)
        promise.resolve(result)
        permissionPromise = null
        return
      }
      
      val permissionsArray = permissions.toTypedArray()
      requestedPermissions = permissionsArray
      
      // Use PermissionAwareActivity to request permissions
      if (activity is PermissionAwareActivity) {
        // Returning true for this request code tells the activity the result was consumed; false
        // leaves other codes for other listeners.
        activity.requestPermissions(
          permissionsArray,
          PERMISSIONS_REQUEST_CODE,
          PermissionListener { requestCode, requestPermissions, grantResults ->
            if (requestCode == PERMISSIONS_REQUEST_CODE) {
              handlePermissionResult(requestPermissions, grantResults)
              true
            } else {
              false
            }
          }
        )
      } else {
        // Rejecting here and clearing the promise keeps the module ready for a later call.
        promise.reject("INVALID_ACTIVITY", "Activity does not support permission requests")
        permissionPromise = null
      }
    } catch (e: Exception) {
      promise.reject("ERROR", "Failed to request permissions: ${e.message}")
      permissionPromise = null
    }
  }
  
  private fun handlePermissionResult(permissions: Array<String>, grantResults: IntArray) {
    // With no pending promise, a stray result is ignored.
    val promise = permissionPromise ?: return
    
    var contactsGranted = false
    var callLogGranted = false
    // The permissions and grantResults arrays are parallel. If the request interaction is
    // interrupted, Android delivers empty arrays; then neither flag is set and both results come
    // from checkSelfPermission.
    for (i in permissions.indices) {
      val permission = permissions[i]
      if (permission == Manifest.permission.READ_CONTACTS) {
        contactsGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED
      } else if (permission == Manifest.permission.READ_CALL_LOG) {
        callLogGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED
      }
    }
    
    // Permissions that were not part of this request report their current state
    val contactsResult = if (!permissions.contains(Manifest.permission.READ_CONTACTS)) {
      ContextCompat.checkSelfPermission(
        reactApplicationContext,
        Manifest.permission.READ_CONTACTS
      ) == PackageManager.PERMISSION_GRANTED
    } else {
      contactsGranted
    }
    
    // Example: if only READ_CALL_LOG was requested and granted, callLog is true, and contacts is
    // read from the current state, which was already granted.
    val callLogResult = if (!permissions.contains(Manifest.permission.READ_CALL_LOG)) {
      ContextCompat.checkSelfPermission(
        reactApplicationContext,
        Manifest.permission.READ_CALL_LOG
      ) == PackageManager.PERMISSION_GRANTED
    } else {
      callLogGranted
    }
    
    val result = Arguments.createMap()
    result.putBoolean("contacts", contactsResult)
    result.putBoolean("callLog", callLogResult)
    
    promise.resolve(result)
    // Clearing the promise after resolving lets the next requestPermissions call go ahead instead
    // of being rejected as pending.
    permissionPromise = null
    requestedPermissions = null
  }
}
