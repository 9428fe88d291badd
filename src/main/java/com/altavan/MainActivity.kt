/*
 * Hosts the React Native root component named ShellApp and lays a native splash overlay over the
 * content view from onCreate until JavaScript removes it through removeSplashOverlay. The overlay
 * is held in splashOverlay, so a second show is skipped and removal knows which view to detach.
 * Picker modules registered here receive forwarded activity results: the contact picker first, and
 * the image picker only when the contact picker does not claim them. Permission results go to the
 * image picker. A companion logger stamps each startup stage with the time since class
 * initialisation and since the previous stage.
 */
package com.altavan

import android.content.Intent
import android.os.SystemClock
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {
  companion object {
    /**
     * Captured once when the companion is initialised, so nativeTotal counts from class load, not
     * from each onCreate.
     */
    private val launchTime = SystemClock.elapsedRealtime()
    /**
     * Advanced by every log call, so nativeStep is the gap since the previous log from any caller,
     * SplashScreenModule included.
     */
    private var lastStepTime = launchTime

    private fun formatSeconds(durationMs: Long): String {
      // Converts milliseconds to seconds with three decimals, for example 1234 ms becomes 1.234s.
      return String.format("%.3fs", durationMs / 1000.0)
    }

    fun log(message: String) {
      val now = SystemClock.elapsedRealtime()
      val totalMs = now - launchTime
      val deltaMs = now - lastStepTime
      lastStepTime = now
      Log.w(
        "QP_STARTUP_TRACE",
        "[QP_STARTUP_TRACE] nativeTotal=${formatSeconds(totalMs)} nativeStep=${formatSeconds(deltaMs)} stage=$message"
      )
    }
  }

  private var splashOverlay: View? = null

  private fun isFullscreenSplash(): Boolean =
    resources.getBoolean(R.bool.rn_fullscreen_splash)

  private fun showSplashOverlay() {
    try {
      // If the content view is missing or is not a FrameLayout, the method returns without adding
      // or logging anything.
      val container = findViewById<View>(android.R.id.content) as? FrameLayout
      if (container == null) {
        return
      }

      // Guards against stacking a second overlay when onCreate runs again while the first is still
      // attached.
      if (splashOverlay != null) {
        log("native.splash.overlay.show.skip.exists")
        return
      }

      val fullscreenSplash = isFullscreenSplash()
      val layoutId = if (fullscreenSplash) {
        R.layout.splash_screen_overlay_fullscreen
      } else {
        R.layout.splash_screen_overlay
      }

      // Inflate splash overlay
      val overlay = layoutInflater.inflate(layoutId, container, false)

      // Being clickable lets the overlay take touches, so they do not reach the views underneath.
      // The high elevation draws it above sibling views with lower elevation.
      overlay.isClickable = true
      overlay.elevation = 999f

      val params = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT
      )
      overlay.layoutParams = params

      // Only the default layout clips its image to the outline of that image's background
      // drawable. The fullscreen layout leaves its image unclipped.
      if (!fullscreenSplash) {
        overlay.findViewById<ImageView>(R.id.splash_image)?.also { splashImage ->
          splashImage.outlineProvider = ViewOutlineProvider.BACKGROUND
          splashImage.clipToOutline = true
        }
      }

      // The overlay was inflated with attachToRoot false so that the MATCH_PARENT params set above
      // apply when it is added here.
      splashOverlay = overlay
      container.addView(overlay)
      log("native.splash.overlay.show.done mode=${if (fullscreenSplash) "fullscreen" else "default"} childCount=${container.childCount}")
    } catch (e: Exception) {
      log("native.splash.overlay.show.failed error=${e.message}")
      e.printStackTrace()
    }
  }

  /**
   * Must run on the UI thread, because it changes views and uses that thread's Choreographer;
   * SplashScreenModule calls it through runOnUiThread. When an overlay is removed, the callback is
   * deferred to the next Choreographer frame callback. If there is no overlay, no content
   * container, or an exception, it is invoked at once instead.
   */
  fun removeSplashOverlay(onAfterNextFrame: (() -> Unit)?) {
    try {
      val overlay = splashOverlay
      if (overlay != null) {
        val container = findViewById<View>(android.R.id.content) as? FrameLayout
        if (container != null) {
          log("native.splash.overlay.remove.begin childCount=${container.childCount}")
          container.removeView(overlay)
          log("native.splash.overlay.remove.done childCount=${container.childCount}")
          Choreographer.getInstance().postFrameCallback(
            object : Choreographer.FrameCallback {
              override fun doFrame(frameTimeNanos: Long) {
                log("native.splash.overlay.remove.after_next_frame")
                onAfterNextFrame?.invoke()
              }
            }
          )
        } else {
          log("native.splash.overlay.remove.failed.no_content_view")
          onAfterNextFrame?.invoke()
        }
        // Cleared even when no container was found, so a later call logs skip.null and a later
        // show may add a fresh overlay.
        splashOverlay = null
      } else {
        log("native.splash.overlay.remove.skip.null")
        onAfterNextFrame?.invoke()
      }
    } catch (e: Exception) {
      log("native.splash.overlay.remove.failed error=${e.message}")
      e.printStackTrace()
      onAfterNextFrame?.invoke()
    }
  }

  /**
   * Set by the pickers through the register methods below, and cleared by passing null. Results
   * are forwarded only while a module is set.
   */
  private var contactPickerModule: ContactPickerModule? = null
  private var imagePickerModule: ImagePickerModule? = null

  fun registerContactPickerModule(module: ContactPickerModule?) {
    contactPickerModule = module
  }

  fun registerImagePickerModule(module: ImagePickerModule?) {
    imagePickerModule = module
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // super runs first; a true return from the contact picker means it consumed the result, so the
    // image picker is not consulted.
    if (contactPickerModule?.handleActivityResult(requestCode, resultCode, data) == true) {
      return
    }
    imagePickerModule?.handleActivityResult(requestCode, resultCode, data)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "ShellApp"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, fabricEnabled)

  /**
   * Handle permission results
   */
  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    // ReactActivity's super implementation hands results to the listener given through
    // PermissionAwareActivity.requestPermissions, which is how PermissionModule gets its answer;
    // the image picker then also sees every result.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    imagePickerModule?.handlePermissionResult(requestCode, permissions, grantResults)
  }

  override fun onCreate(savedInstanceState: android.os.Bundle?) {
    log("native.activity.on_create.before_super")
    super.onCreate(savedInstanceState)
    log("native.activity.on_create.after_super")

    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
    window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)

    // Called after super.onCreate, because the content container the overlay is added to exists
    // only once the activity has set its content.
    showSplashOverlay()
  }
}
