/*
 * Lists the installed packages for JavaScript as the native module "AppList". getInstalledApps
 * reads PackageManager on IoExecutor's thread and builds one JSON object per package. It then
 * settles the promise from that thread with the array serialized to a string, not with a bridge
 * array.
 */
package com.altavan

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONArray
import org.json.JSONObject

class AppListModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppList"

    /**
     * Resolves a JSON string array with one object per installed package.
     */
    @ReactMethod
    fun getInstalledApps(promise: Promise) {
        val context = reactApplicationContext
        IoExecutor.execute {
            try {
                val packageManager = context.packageManager
                val appsArray = JSONArray()
                // Flag 0 asks for no optional package details; the name, version, install times
                // and applicationInfo read below do not need any.
                for (info in packageManager.getInstalledPackages(0)) {
                    appsArray.put(JSONObject().apply {
                        put("packageName", info.packageName)
                        // A package with no applicationInfo, or whose label is null, falls back to
                        // its package name, so appName is never empty.
                        put("appName", info.applicationInfo?.loadLabel(packageManager)?.toString() ?: info.packageName)
                        // A missing versionName becomes an empty string, so every object has the
                        // same keys.
                        put("versionName", info.versionName ?: "")
                        put("firstInstallTime", info.firstInstallTime)
                        put("lastUpdateTime", info.lastUpdateTime)
                    })
                }
                promise.resolve(appsArray.toString())
            } catch (e: Exception) {
                // Any exception while listing or serializing rejects with code ERROR and the
                // exception's message appended.
                promise.reject("ERROR", "Failed to get installed apps: ${e.message}")
            }
        }
    }
}
