/*
 * Starts the whole app under Robolectric and checks that every native module JavaScript asks for
 * is registered. It then checks that SplashScreen.hide removes the splash view, and that hide
 * rejects once the activity is destroyed.
 */
package com.altavan

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The app's start: Robolectric launches MainActivity (MainApplication comes from the manifest),
 * then the JavaScript app's first call hides the splash overlay. Prints the app's startup trace.
 */
@RunWith(RobolectricTestRunner::class)
class ShellApp {
  /**
   * Every name here must resolve to a module for start to pass.
   */
  private val moduleNames = listOf(
    "ContactPicker", "AppList", "PermissionChecker", "Contacts", "CallLog", "ExtendedDeviceInfo",
    "PermissionSettings", "SplashScreen", "ImagePicker", "ImageSaver"
  )

  @Test
  fun start() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertNotNull("splash overlay shown", activity.findViewById<View>(R.id.splash_image))
    for (name in moduleNames) {
      assertNotNull("module $name", JsApp.module<Any?>(name))
    }

    val hidden = JsPromise()
    JsApp.module<SplashScreenModule>("SplashScreen").hide(hidden)
    // hide resolves with true once the overlay has been taken out of the view tree.
    assertEquals(true, hidden.await().value)
    assertNull("splash overlay removed", activity.findViewById<View>(R.id.splash_image))

    // Printed, not asserted: the startup trace is only output for reading in the test log.
    ShadowLog.getLogsForTag("QP_STARTUP_TRACE").forEach { println(it.msg) }
  }

  @Test
  fun hideWithoutActivityRejects() {
    // The activity is torn down before hide is called, so there is no activity to remove the
    // overlay from and the module must reject.
    Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
    val hidden = JsPromise()
    JsApp.module<SplashScreenModule>("SplashScreen").hide(hidden)
    assertEquals("SPLASH_HIDE_NO_ACTIVITY", hidden.await().code)
  }
}
