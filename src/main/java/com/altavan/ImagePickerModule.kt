/*
 * Lets JavaScript pick one image from the camera, from the system photo picker, or from a small
 * dialog that offers both, and resolves with the image as a base64 data URI plus its URI.
 * pickImage stores the caller's promise in one shared field and dispatches on the UI thread. The
 * camera path may first go through a runtime permission request. Launches use
 * startActivityForResult, so results come back through the public handleActivityResult and
 * handlePermissionResult, which route to the camera or gallery handlers and then to uriToResult.
 * Every final path resolves or rejects the promise and sets it back to null, and the handlers
 * treat null as nothing pending.
 */
package com.altavan

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

class ImagePickerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  /**
   * Request codes tag the camera launch, the gallery launch and the permission request, so each
   * callback can be matched to its request; the handlers ignore any other code.
   */
  companion object {
    private const val REQUEST_CAMERA = 2001
    private const val REQUEST_GALLERY = 2002
    private const val CAMERA_PERMISSION_REQUEST = 2003
  }

  /**
   * One contract instance builds the photo picker intent in launchGallery and parses its result in
   * handleGalleryResult, with no activity result launcher registered.
   */
  private val pickVisualMedia = ActivityResultContracts.PickVisualMedia()
  /**
   * Only one request is tracked: each pickImage call overwrites this, and null means this module
   * is waiting for no result.
   */
  private var promise: Promise? = null
  /**
   * Content URI of the empty MediaStore row that openCamera creates for the camera to write into;
   * handleCameraResult reads the photo from it, or deletes the row on cancel.
   */
  private var tempPhotoUri: Uri? = null

  // Color palette
  private val COLOR_TEXT_PRIMARY = Color.parseColor("#1F2937")
  private val COLOR_TEXT_SECONDARY = Color.parseColor("#6B7280")
  private val COLOR_OPTION_BG = Color.parseColor("#F5F7FA")
  private val COLOR_OPTION_BG_PRESSED = Color.parseColor("#E5E7EB")
  private val COLOR_DIVIDER = Color.parseColor("#E5E7EB")
  private val COLOR_ACCENT = Color.parseColor("#3B82F6")
  private val COLOR_ACCENT_LIGHT = Color.parseColor("#DBEAFE")
  private val COLOR_CANCEL = Color.parseColor("#9CA3AF")
  private val COLOR_WHITE = Color.WHITE

  override fun getName(): String = "ImagePicker"

  @ReactMethod
  fun pickImage(type: String, promise: Promise) {
    this.promise = promise

    val activity = reactApplicationContext.currentActivity
    if (activity == null) {
      promise.reject("NO_ACTIVITY", "No current activity")
      return
    }

    if (activity is MainActivity) {
      activity.registerImagePickerModule(this)
    }

    // Dialogs and launches run on the UI thread; any other type string rejects at once, and
    // matching is case-sensitive, so "Camera" is rejected.
    activity.runOnUiThread {
      when (type) {
        "camera" -> launchCamera(activity)
        "gallery" -> launchGallery(activity)
        "both" -> showPickerDialog(activity)
        else -> promise.reject("INVALID_TYPE", "Type must be 'camera', 'gallery', or 'both'")
      }
    }
  }

  /**
   * When the permission is missing, this returns after requesting it, and openCamera runs later
   * from handlePermissionResult if the user grants it.
   */
  private fun launchCamera(activity: Activity) {
    // Check camera permission
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) !=
        PackageManager.PERMISSION_GRANTED) {
      requestCameraPermission(activity)
      return
    }
    openCamera(activity)
  }

  /**
   * Inserting the row first yields a content URI for EXTRA_OUTPUT, so the camera app writes the
   * full-size photo there instead of returning a small thumbnail in the intent.
   */
  private fun openCamera(activity: Activity) {
    try {
      val contentValues =
          ContentValues().apply {
            put(
                MediaStore.Images.Media.DISPLAY_NAME,
                "camera_${System.currentTimeMillis()}.jpg"
            )
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
          }

      tempPhotoUri =
          activity.contentResolver.insert(
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

      val intent =
          Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra(MediaStore.EXTRA_OUTPUT, tempPhotoUri)
          }
      activity.startActivityForResult(intent, REQUEST_CAMERA)
    } catch (e: Exception) {
      promise?.reject("ERROR", "Failed to launch camera: ${e.message}")
      promise = null
    }
  }

  private fun requestCameraPermission(activity: Activity) {
    ActivityCompat.requestPermissions(
        activity, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
  }

  private fun launchGallery(activity: Activity) {
    try {
      // ImageOnly limits the picker to images; the request code routes the result through
      // handleActivityResult.
      val input = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
      val intent = pickVisualMedia.createIntent(activity, input)
      activity.startActivityForResult(intent, REQUEST_GALLERY)
    } catch (e: Exception) {
      promise?.reject("ERROR", "Failed to launch gallery: ${e.message}")
      promise = null
    }
  }

  /**
   * Builds the chooser in code: a rounded white container holding a title, two option rows, a
   * divider and a Cancel label, all sized in dp times density, so 24dp at density 2.0 becomes 48
   * px.
   */
  private fun showPickerDialog(activity: Activity) {
    // Assigned once the dialog is built; the option listeners read it later
    var dialog: AlertDialog? = null
    val density = activity.resources.displayMetrics.density

    // Container
    val container =
        LinearLayout(activity).apply {
          orientation = LinearLayout.VERTICAL
          setPadding(
              (24 * density).toInt(),
              (28 * density).toInt(),
              (24 * density).toInt(),
              (16 * density).toInt())
          background =
              GradientDrawable().apply {
                setColor(COLOR_WHITE)
                cornerRadius = 20f * density
              }
        }

    // Title
    val title =
        TextView(activity).apply {
          text = "Choose Photo"
          textSize = 18f
          setTextColor(COLOR_TEXT_PRIMARY)
          typeface = Typeface.DEFAULT_BOLD
          gravity = Gravity.CENTER
          setPadding(0, 0, 0, (20 * density).toInt())
        }
    container.addView(title)

    // Camera option
    val cameraOption = createOptionRow(activity, R.drawable.ic_image_picker_camera, "Camera")
    // The option rows call dismiss, not cancel, so the cancel listener does not reject the promise
    // that the launched camera or gallery still has to settle.
    cameraOption.setOnClickListener {
      dialog?.dismiss()
      launchCamera(activity)
    }
    container.addView(cameraOption)

    // Gallery option
    val galleryOption =
        createOptionRow(activity, R.drawable.ic_image_picker_gallery, "Photo album")
    galleryOption.setOnClickListener {
      dialog?.dismiss()
      launchGallery(activity)
    }
    container.addView(galleryOption)

    // Divider line
    val divider =
        View(activity).apply {
          layoutParams =
              LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (1 * density).toInt())
                  .apply {
                    topMargin = (18 * density).toInt()
                    bottomMargin = (14 * density).toInt()
                  }
          setBackgroundColor(COLOR_DIVIDER)
        }
    container.addView(divider)

    // Cancel button
    val cancelBtn =
        TextView(activity).apply {
          text = "Cancel"
          textSize = 15f
          setTextColor(COLOR_CANCEL)
          typeface = Typeface.DEFAULT_BOLD
          gravity = Gravity.CENTER
        }
    // Dismiss alone does not run the cancel listener below, so the Cancel label must reject here
    // itself.
    cancelBtn.setOnClickListener {
      promise?.reject("CANCELLED", "User cancelled")
      promise = null
      dialog?.dismiss()
    }
    container.addView(cancelBtn)

    dialog = AlertDialog.Builder(activity).setView(container).create()
    // Runs when the dialog is cancelled by back press or by a touch outside, which leaves no
    // picker to settle the promise.
    dialog.setOnCancelListener {
      promise?.reject("CANCELLED", "User cancelled")
      promise = null
    }
    dialog.show()

    // These window settings are applied after show(). The transparent background lets the
    // container's rounded drawable be the visible shape. The width is 85% of the screen, so 1080
    // px becomes 918 px, and the height wraps the content.
    dialog.window?.apply {
      setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      setGravity(Gravity.CENTER)
      val screenWidth = activity.resources.displayMetrics.widthPixels
      val dialogWidth = (screenWidth * 0.85).toInt()
      setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
      val params = attributes
      params.gravity = Gravity.CENTER
      params.dimAmount = 0.5f
      attributes = params
    }
  }

  /**
   * Returns one tappable row of icon and label whose background switches between two rounded
   * drawables while pressed; the caller attaches the click listener.
   */
  private fun createOptionRow(
      activity: Activity,
      iconRes: Int,
      label: String
  ): LinearLayout {
    val density = activity.resources.displayMetrics.density
    val cornerPx = 12f * density

    val normalBg =
        GradientDrawable().apply {
          setColor(COLOR_OPTION_BG)
          cornerRadius = cornerPx
        }

    val pressedBg =
        GradientDrawable().apply {
          setColor(COLOR_OPTION_BG_PRESSED)
          cornerRadius = cornerPx
        }

    val row =
        LinearLayout(activity).apply {
          orientation = LinearLayout.HORIZONTAL
          gravity = Gravity.CENTER_VERTICAL
          val pad = (16 * density).toInt()
          setPadding(pad, pad, pad, pad)
          background = normalBg
          layoutParams =
              LinearLayout.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = (10 * density).toInt()
              }
          isClickable = true
          isFocusable = true
        }

    // Press state via touch
    row.setOnTouchListener { _, event ->
      when (event.action) {
        MotionEvent.ACTION_DOWN -> row.background = pressedBg
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> row.background = normalBg
      }
      false // allow click to fire
    }

    val icon =
        ImageView(activity).apply {
          setImageResource(iconRes)
          val size = (24 * density).toInt()
          layoutParams =
              LinearLayout.LayoutParams(size, size).apply {
                marginEnd = (14 * density).toInt()
              }
        }
    row.addView(icon)

    val labelView =
        TextView(activity).apply {
          text = label
          textSize = 16f
          setTextColor(COLOR_TEXT_PRIMARY)
          setTypeface(typeface, Typeface.NORMAL)
        }
    row.addView(labelView)

    return row
  }

  /** Handle activity results */
  fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    // Nothing in this class calls this; the return value says whether the result belonged to this
    // module. While no promise is pending, every result is refused, even one carrying
    // REQUEST_CAMERA or REQUEST_GALLERY.
    if (promise == null) return false // Not our request pending

    return when (requestCode) {
      REQUEST_CAMERA -> {
        handleCameraResult(resultCode)
        true
      }
      REQUEST_GALLERY -> {
        handleGalleryResult(resultCode, data)
        true
      }
      else -> false
    }
  }

  private fun handleCameraResult(resultCode: Int) {
    // Any result other than RESULT_OK counts as a cancel.
    if (resultCode != Activity.RESULT_OK) {
      // The row inserted for the photo stays empty, so it is removed.
      tempPhotoUri?.let { reactApplicationContext.contentResolver.delete(it, null, null) }
      promise?.reject("CANCELLED", "User cancelled")
      promise = null
      return
    }
    val uri = tempPhotoUri
    // On success the photo is already in the inserted row, so it is read from tempPhotoUri, not
    // from the returned intent.
    if (uri != null) uriToResult(uri) else {
      promise?.reject("ERROR", "No photo URI")
      promise = null
    }
  }

  private fun handleGalleryResult(resultCode: Int, data: Intent?) {
    // parseResult yields null when the result is not OK or carries no data, and that is treated as
    // a cancel.
    val uri = pickVisualMedia.parseResult(resultCode, data)
    if (uri == null) {
      promise?.reject("CANCELLED", "User cancelled")
      promise = null
      return
    }
    uriToResult(uri)
  }

  /** Handle runtime permission results */
  fun handlePermissionResult(
      requestCode: Int,
      permissions: Array<out String>,
      grantResults: IntArray
  ): Boolean {
    if (requestCode != CAMERA_PERMISSION_REQUEST) return false

    // Only the camera permission was requested, so the first grant result decides; an empty array,
    // which Android delivers when the request is interrupted, counts as a denial.
    if (grantResults.isNotEmpty() &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      // Permission granted, open camera on UI thread
      val activity = reactApplicationContext.currentActivity ?: return false
      activity.runOnUiThread { openCamera(activity) }
    } else {
      promise?.reject("PERMISSION_DENIED", "Camera permission denied")
      promise = null
    }
    return true
  }

  /**
   * Reads the whole stream into memory and encodes it without line breaks, so the data URI is one
   * string; a PNG gives "data:image/png;base64,...", and image/jpeg is used when the resolver
   * reports no type.
   */
  private fun uriToResult(uri: Uri) {
    try {
      val inputStream = reactApplicationContext.contentResolver.openInputStream(uri)
      val bytes = inputStream?.readBytes()
      inputStream?.close()

      if (bytes != null) {
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val result: WritableMap =
            Arguments.createMap().apply {
              val mimeType = reactApplicationContext.contentResolver.getType(uri) ?: "image/jpeg"
              putString("base64", "data:$mimeType;base64,$base64")
              putString("uri", uri.toString())
            }
        promise?.resolve(result)
      } else {
        promise?.reject("ERROR", "Failed to read image bytes")
      }
    } catch (e: Exception) {
      promise?.reject("ERROR", "Failed to read image: ${e.message}")
    } finally {
      promise = null
    }
  }
}
