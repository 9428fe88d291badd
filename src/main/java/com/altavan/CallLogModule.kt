/*
 * Exposes the phone's call history to JavaScript as the native module "CallLog". The permission
 * check runs on the caller's thread and rejects at once when READ_CALL_LOG is missing. Only when
 * it is granted does the content provider query go to IoExecutor. That task turns each row into a
 * JSON object and resolves the promise with the whole array serialized to a string.
 */
package com.altavan

import android.Manifest
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import org.json.JSONArray
import org.json.JSONObject

class CallLogModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "CallLog"

    /**
     * Resolves a JSON string array of the call log, newest call first.
     */
    @ReactMethod
    fun getCallLogs(promise: Promise) {
        val context = reactApplicationContext
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Rejects before anything is scheduled, and the return keeps the query from running
            // without the permission.
            promise.reject("PERMISSION_DENIED", "No call log permission")
            return
        }

        IoExecutor.execute {
            try {
                val callsArray = JSONArray()
                // The projection limits the cursor to the five columns read below. Sorting by DATE
                // descending in the query is what puts the newest call first: dates 2000 and 1000
                // come out in that order.
                context.contentResolver.query(
                    CallLog.Calls.CONTENT_URI,
                    arrayOf(
                        CallLog.Calls.NUMBER,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.TYPE,
                        CallLog.Calls.DATE,
                        CallLog.Calls.DURATION
                    ),
                    null,
                    null,
                    CallLog.Calls.DATE + " DESC"
                )?.use {
                    // Indexes are looked up once, before the loop. A column the provider lacks
                    // throws here and ends in the ERROR rejection below.
                    val numberIdx = it.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
                    val nameIdx = it.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)
                    val typeIdx = it.getColumnIndexOrThrow(CallLog.Calls.TYPE)
                    val dateIdx = it.getColumnIndexOrThrow(CallLog.Calls.DATE)
                    val durationIdx = it.getColumnIndexOrThrow(CallLog.Calls.DURATION)
                    while (it.moveToNext()) {
                        callsArray.put(JSONObject().apply {
                            // Number and cached name may be null in a row; both become empty
                            // strings, so these keys are always present.
                            put("number", it.getString(numberIdx) ?: "")
                            put("name", it.getString(nameIdx) ?: "")
                            // The raw CallLog type code is passed through unchanged, for example
                            // INCOMING_TYPE or MISSED_TYPE, for the JavaScript side to interpret.
                            put("type", it.getInt(typeIdx))
                            put("date", it.getLong(dateIdx))
                            put("duration", it.getLong(durationIdx))
                        })
                    }
                }
                // If the query returns no cursor, use never runs and this resolves an empty array
                // "[]".
                promise.resolve(callsArray.toString())
            } catch (e: Exception) {
                promise.reject("ERROR", "Failed to get call logs: ${e.message}")
            }
        }
    }
}
