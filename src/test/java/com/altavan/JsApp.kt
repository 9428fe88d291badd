/*
 * Test helpers that drive the app the way its JavaScript side would. JsApp launches MainActivity,
 * looks up native modules from the React host's current context, and answers permission requests.
 * JsPromise records how a module settled and lets a test wait for it while pumping the main
 * looper. start must run before module, because module needs the context that launching creates.
 */
package com.altavan

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import device.DeviceProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the JavaScript app "ShellApp": finds a native module by its name through the React host
 * that MainApplication built, and hands its methods promises.
 */
object JsApp {
  /** Launches the app as Robolectric does, with the stand-in of the device's providers in place. */
  fun start(): MainActivity {
    // Installed before the activity is built, so the providers are ready before any module can
    // query them.
    DeviceProvider.install()
    // setup drives the activity through create, start and resume before returning it.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /**
   * Plays the system's permission dialog: answers the activity's pending request with the result
   * the system sends back, and returns the permissions it asked for.
   */
  fun answerPermissions(activity: Activity, grant: Boolean): List<String> {
    // A permission request shows up as an activity started for result, so this consumes the next
    // one and expects a request to be pending.
    val request = shadowOf(activity).nextStartedActivityForResult.intent
    val asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    // Every permission asked for gets the same answer; a mixed answer cannot be given this way.
    val answer = IntArray(asked.size) {
      if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    }
    // Sent back as the result of that same request intent, with the names and results in the
    // extras the system uses for a permission answer.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answer))
    return asked.toList()
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T =
    (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
      .currentReactContext!!.getNativeModule(name) as T
}

/** A JavaScript promise: keeps what the module settled it with. */
class JsPromise : Promise {
  /**
   * A count of one, so the first resolve or reject opens it. A later settle may overwrite value or
   * code but cannot close it again.
   */
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) {
    // Only the code is kept; the tests compare codes, not messages.
    this.code = code
    settled.countDown()
  }

  override fun reject(code: String, throwable: Throwable) = reject(code, throwable.message)

  val isSettled: Boolean
    get() = settled.count == 0L

  /** Runs the main looper until the promise is settled, by the UI thread or the IO thread. */
  fun await(): JsPromise {
    // Each pass advances the main looper 16 ms and runs what is due, then waits up to 10 ms for a
    // settle from IoExecutor. This covers modules that settle on either thread, and the loop gives
    // up after 10 seconds.
    val deadline = System.currentTimeMillis() + 10_000
    while (!isSettled && System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
      settled.await(10, TimeUnit.MILLISECONDS)
    }
    check(isSettled) { "promise was not settled" }
    return this
  }
}
