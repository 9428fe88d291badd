/*
 * Exposes a one-shot snapshot of device facts to JavaScript as the native module
 * "ExtendedDeviceInfo". Unlike the list modules, it runs entirely on the caller's thread. It
 * resolves with a bridge map rather than a JSON string.
 */
package com.altavan

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class ExtendedDeviceInfoModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "ExtendedDeviceInfo"

    /**
     * Resolves a map of device facts; memory and storage are in bytes.
     */
    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        try {
            val context = reactApplicationContext
            // getMemoryInfo fills this object in place; only totalMem is read from it afterwards.
            val memoryInfo = ActivityManager.MemoryInfo()
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)

            val result = Arguments.createMap()
            result.putString("brand", Build.BRAND)
            result.putString("manufacturer", Build.MANUFACTURER)
            result.putString("model", Build.MODEL)
            result.putString("systemVersion", Build.VERSION.RELEASE)
            result.putInt("sdkInt", Build.VERSION.SDK_INT)
            result.putString(
                "androidId",
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            )
            // Byte counts go out as doubles because the bridge map has only an int setter. For
            // example, 6 GiB is 6442450944 bytes, which overflows an int but fits exactly in a
            // double, since doubles hold whole numbers up to 2^53.
            result.putDouble("totalMemory", memoryInfo.totalMem.toDouble())
            // Free space is what this app may use on the data partition: available blocks times
            // block size. For example, 200 blocks of 4096 bytes give 819200.
            result.putDouble(
                "freeDiskStorage",
                StatFs(Environment.getDataDirectory().path).availableBytes.toDouble()
            )
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to get device info: ${e.message}")
        }
    }
}
