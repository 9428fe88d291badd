/*
 * Checks CallLogModule end to end. Before each test, setUp starts the app and adds two calls
 * through DeviceProvider. One test grants READ_CALL_LOG and reads the resolved JSON; the other
 * leaves it ungranted and expects a rejection.
 */
package com.altavan

import android.Manifest
import android.provider.CallLog.Calls
import device.DeviceProvider.Companion.add
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallLogTest {
  @Before
  fun setUp() {
    JsApp.start()
    // Ann's call is the older one (date 1000) and Bob's the newer (2000). Newest-first order
    // therefore puts Bob's number at index 0 and Ann's at index 1.
    add(Calls.CONTENT_URI, Calls.NUMBER to "5550100", Calls.CACHED_NAME to "Ann",
      Calls.TYPE to Calls.INCOMING_TYPE, Calls.DATE to 1_000L, Calls.DURATION to 30L)
    add(Calls.CONTENT_URI, Calls.NUMBER to "5550111", Calls.CACHED_NAME to "Bob",
      Calls.TYPE to Calls.MISSED_TYPE, Calls.DATE to 2_000L, Calls.DURATION to 0L)
  }

  @Test
  fun getCallLogsNewestFirst() {
    // Granted only in this test; the rejection test relies on Robolectric granting no permissions
    // unless told to.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG)
    val calls = JsPromise()
    JsApp.module<CallLogModule>("CallLog").getCallLogs(calls)
    // The module resolves a JSON string rather than a bridge array, so it is parsed back here.
    val list = JSONArray(calls.await().value as String)

    assertEquals(2, list.length())
    assertEquals(listOf("5550111", "5550100"), (0..1).map { list.getJSONObject(it).getString("number") })
    val ann = list.getJSONObject(1)
    assertEquals("Ann", ann.getString("name"))
    assertEquals(Calls.INCOMING_TYPE, ann.getInt("type"))
    assertEquals(1_000L, ann.getLong("date"))
    assertEquals(30L, ann.getLong("duration"))
  }

  @Test
  fun getCallLogsWithoutPermissionRejects() {
    val calls = JsPromise()
    JsApp.module<CallLogModule>("CallLog").getCallLogs(calls)
    assertEquals("PERMISSION_DENIED", calls.await().code)
  }
}
