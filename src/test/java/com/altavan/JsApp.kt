package com.altavan

import com.facebook.react.ReactApplication
import device.DeviceProvider
import com.facebook.react.bridge.Promise
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the JavaScript app "ShellApp": finds a native module by its name through the React host
 * that MainApplication built, and hands its methods promises.
 */
object JsApp {
  /** Launches the app as Robolectric does, with the stand-in of the device's providers in place. */
  fun start(): MainActivity {
    DeviceProvider.install()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  @Suppress("UNCHECKED_CAST")
  fun <T> module(name: String): T =
    (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
      .currentReactContext!!.getNativeModule(name) as T
}

/** A JavaScript promise: keeps what the module settled it with. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?) {
    this.code = code
    settled.countDown()
  }

  override fun reject(code: String, throwable: Throwable) = reject(code, throwable.message)

  val isSettled: Boolean
    get() = settled.count == 0L

  /** Runs the main looper until the promise is settled, by the UI thread or the IO thread. */
  fun await(): JsPromise {
    val deadline = System.currentTimeMillis() + 10_000
    while (!isSettled && System.currentTimeMillis() < deadline) {
      ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
      settled.await(10, TimeUnit.MILLISECONDS)
    }
    check(isSettled) { "promise was not settled" }
    return this
  }
}
