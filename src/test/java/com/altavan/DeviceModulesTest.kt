/*
 * Tests AppListModule and ExtendedDeviceInfoModule against values placed in Robolectric's shadows:
 * an installed package, an Android ID, a memory total and data-partition stats. Each test starts
 * the app first so that JsApp.module can find a React context.
 */
package com.altavan

import android.app.ActivityManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Environment
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class DeviceModulesTest {
  private val context: Context = RuntimeEnvironment.getApplication()

  @Test
  fun appListListsInstalledPackages() {
    JsApp.start()
    // Installed after the app starts. This works because the module reads the package list only
    // when called.
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
      packageName = "com.example.notes"
      versionName = "2.1"
      firstInstallTime = 1000L
      lastUpdateTime = 2000L
      applicationInfo = ApplicationInfo().apply {
        packageName = "com.example.notes"
        // With a non-localized label set, loadLabel returns it as is, which is how appName becomes
        // "Notes".
        nonLocalizedLabel = "Notes"
      }
    })

    val apps = JsPromise()
    JsApp.module<AppListModule>("AppList").getInstalledApps(apps)
    val list = JSONArray(apps.await().value as String)
    // Other packages, such as the app's own, are listed too. The test therefore picks out the one
    // it installed instead of checking the count, and single fails if that package appears twice.
    val notes = (0 until list.length()).map { list.getJSONObject(it) }
      .single { it.getString("packageName") == "com.example.notes" }
    assertEquals("Notes", notes.getString("appName"))
    assertEquals("2.1", notes.getString("versionName"))
    assertEquals(1000L, notes.getLong("firstInstallTime"))
    assertEquals(2000L, notes.getLong("lastUpdateTime"))
  }

  @Test
  fun deviceInfoIsReadFromTheSystem() {
    JsApp.start()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // 6L shl 30 is 6442450944 bytes, past Int.MAX_VALUE, so the exact comparison below holds only
    // because the module sends it as a double.
    shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 6L shl 30 })
    // Registers 1000 total, 300 free and 200 available blocks for the data directory. With
    // ShadowStatFs's 4096-byte blocks, the expected 819200 bytes shows the module reads available
    // blocks, not free ones.
    ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 300, 200)

    val info = JsPromise()
    JsApp.module<ExtendedDeviceInfoModule>("ExtendedDeviceInfo").getDeviceInfo(info)
    val map = info.await().value as ReadableMap
    assertEquals("a1b2c3", map.getString("androidId"))
    assertEquals(35, map.getInt("sdkInt"))
    assertEquals((6L shl 30).toDouble(), map.getDouble("totalMemory"), 0.0)
    assertEquals(200.0 * 4096, map.getDouble("freeDiskStorage"), 0.0)
  }
}
