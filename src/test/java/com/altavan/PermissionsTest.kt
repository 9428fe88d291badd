/*
 * Tests PermissionModule, found as "PermissionChecker", and PermissionSettingsModule. The first
 * test grants contacts only, then checks that a request asks just for the missing call-log
 * permission. It also checks that a second request while one is open is turned away, and that the
 * first resolves with the updated answer.
 */
package com.altavan

import android.Manifest
import android.content.Intent
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsTest {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Reduces the module's map to its two flags in a fixed order, contacts then callLog.
   */
  private fun ReadableMap.granted() = listOf(getBoolean("contacts"), getBoolean("callLog"))

  @Test
  fun requestAsksForTheMissingPermissionAndResolvesTheAnswer() {
    val activity = JsApp.start()
    shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    val checker = JsApp.module<PermissionModule>("PermissionChecker")
    val checked = JsPromise()
    checker.checkPermissions(checked)
    assertEquals(listOf(true, false), (checked.await().value as ReadableMap).granted())

    val requested = JsPromise()
    checker.requestPermissions(requested)
    val second = JsPromise()
    // Made before the first request is answered, so it must reject with PENDING_REQUEST and leave
    // the first promise open.
    checker.requestPermissions(second)
    assertEquals("PENDING_REQUEST", second.await().code)
    assertFalse(requested.isSettled)

    // READ_CONTACTS is already granted, so only READ_CALL_LOG is asked for.
    assertEquals(listOf(Manifest.permission.READ_CALL_LOG), JsApp.answerPermissions(activity, grant = true))
    assertEquals(listOf(true, true), (requested.await().value as ReadableMap).granted())
  }

  @Test
  fun openAppSettingsShowsThisAppsDetails() {
    JsApp.start()
    JsApp.module<PermissionSettingsModule>("PermissionSettings").openAppSettings()
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
    assertEquals("package:com.altavan", started.dataString)
    // Read from the application's started activities, so the intent is started outside an activity
    // and needs FLAG_ACTIVITY_NEW_TASK; the mask ignores any other flags.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
  }
}
