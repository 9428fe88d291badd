/*
 * Tests ImagePickerModule and ImageSaverModule through MainActivity. The helpers play the camera,
 * the gallery and the chooser dialog, and read or write content URIs through the resolver.
 * pickImage takes "camera", "gallery" or "both" and settles through onActivityResult or the
 * dialog. saveBase64Image writes decoded bytes into a new MediaStore image and resolves its URI.
 * Every started intent is consumed in order by nextStartedActivityForResult, so each flow must be
 * answered before the next one is read.
 */
package com.altavan

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.facebook.react.bridge.ReadableMap
import device.DeviceProvider.Companion.add
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ImagesTest {
  private val app = RuntimeEnvironment.getApplication()
  private val resolver = app.contentResolver
  private lateinit var activity: MainActivity
  private lateinit var picker: ImagePickerModule
  /**
   * The picker is expected to hand back these bytes unchanged, base64-encoded, so they are only
   * ever compared, never decoded as a picture.
   */
  private val photo = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3)

  @Before
  fun setUp() {
    activity = JsApp.start()
    picker = JsApp.module("ImagePicker")
  }

  /**
   * Returns the promise at once; it settles later, when the test answers the started activity or
   * the dialog.
   */
  private fun pick(type: String) = JsPromise().also { picker.pickImage(type, it) }

  private fun write(uri: Uri, bytes: ByteArray) = resolver.openOutputStream(uri)!!.use { it.write(bytes) }

  private fun read(uri: Uri) = resolver.openInputStream(uri)!!.use { it.readBytes() }

  /** Plays the camera app: writes the photo where it was asked to and reports success. */
  private fun takePhoto(): Uri {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.action)
    // The capture intent carries the output URI the module created. The result below has no data
    // intent, so the module can only find the photo at this URI.
    val output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    write(output, photo)
    activity.onActivityResult(started.requestCode, Activity.RESULT_OK, null)
    return output
  }

  private fun assertResolvesPhoto(promise: JsPromise, uri: Uri) {
    val result = promise.await().value as ReadableMap
    // The picker reports jpeg in the data URI prefix and base64 without line breaks, matching
    // NO_WRAP here.
    assertEquals("data:image/jpeg;base64," + Base64.encodeToString(photo, Base64.NO_WRAP), result.getString("base64"))
    assertEquals(uri.toString(), result.getString("uri"))
  }

  @Test
  fun cameraWritesIntoANewMediaStoreRow() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    val picked = pick("camera")
    val output = takePhoto()
    // The output is a new row directly under the external images collection: the collection URI
    // plus one id segment.
    assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), output.toString().substringBeforeLast('/'))
    assertResolvesPhoto(picked, output)

    // Backing out of the camera leaves no empty row behind.
    val cancelled = pick("camera")
    val started = shadowOf(activity).nextStartedActivityForResult
    activity.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals("CANCELLED", cancelled.await().code)
    val row = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
    // Querying the row after the cancel finds nothing, so the module must delete the row it
    // inserted for the camera.
    assertEquals(0, resolver.query(row, null, null, null, null)!!.use { it.count })
  }

  @Test
  fun cameraAsksForPermissionFirst() {
    val denied = pick("camera")
    // Without CAMERA granted, the camera flow first requests exactly that permission, and a denial
    // rejects with PERMISSION_DENIED.
    assertEquals(listOf(Manifest.permission.CAMERA), JsApp.answerPermissions(activity, grant = false))
    assertEquals("PERMISSION_DENIED", denied.await().code)

    val granted = pick("camera")
    // After a grant, the same call goes on to start the camera, so takePhoto finds the capture
    // intent next.
    JsApp.answerPermissions(activity, grant = true)
    assertResolvesPhoto(granted, takePhoto())
  }

  @Test
  fun galleryResolvesThePickedImage() {
    // The row is added and filled before picking, because the gallery hands back an existing image
    // rather than creating one.
    val image = add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.MIME_TYPE to "image/jpeg")
    write(image, photo)
    val picked = pick("gallery")
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(MediaStore.ACTION_PICK_IMAGES, started.intent.action)
    assertEquals("image/*", started.intent.type)
    activity.onActivityResult(started.requestCode, Activity.RESULT_OK, Intent().setData(image))
    assertResolvesPhoto(picked, image)

    val cancelled = pick("gallery")
    activity.onActivityResult(shadowOf(activity).nextStartedActivityForResult.requestCode, Activity.RESULT_CANCELED, null)
    assertEquals("CANCELLED", cancelled.await().code)
  }

  /**
   * Searches the view tree depth-first for a TextView whose text equals the given string; returns
   * the first match or null.
   */
  private fun View.withText(text: String): View? = when {
    this is TextView && this.text == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
  }

  /**
   * A row is the label's parent, and iconColor expects that row's first child to be the icon.
   */
  private fun dialogRow(label: String): View = ShadowDialog.getLatestDialog().window!!.decorView.withText(label)!!.parent as View

  private fun View.iconColor(): Int {
    // Samples only the centre pixel, which is enough when the icon bitmap is drawn in one color.
    val bitmap = ((this as ViewGroup).getChildAt(0) as ImageView).drawable as BitmapDrawable
    return bitmap.bitmap.getPixel(bitmap.bitmap.width / 2, bitmap.bitmap.height / 2)
  }

  @Test
  fun bothShowsTheChooserAndEachRowLeadsToItsFlow() {
    val cancelled = pick("both")
    val dialog: Dialog = ShadowDialog.getLatestDialog()
    dialog.window!!.decorView.withText("Choose Photo")!!
    assertEquals(Color.rgb(59, 130, 246), dialogRow("Camera").iconColor())
    assertEquals(Color.rgb(16, 185, 129), dialogRow("Photo album").iconColor())
    // Tapping Cancel both rejects with CANCELLED and dismisses the dialog, as the two asserts
    // below check.
    dialog.window!!.decorView.withText("Cancel")!!.performClick()
    assertEquals("CANCELLED", cancelled.await().code)
    assertFalse(dialog.isShowing)

    pick("both")
    // The album row leads to the photo picker without any permission step.
    dialogRow("Photo album").performClick()
    assertEquals(MediaStore.ACTION_PICK_IMAGES, shadowOf(activity).nextStartedActivityForResult.intent.action)

    // CAMERA is granted first, so tapping Camera starts the capture intent instead of a permission
    // request.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    pick("both")
    dialogRow("Camera").performClick()
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)

    // A source other than camera, gallery or both is turned away with INVALID_TYPE.
    assertEquals("INVALID_TYPE", pick("video").await().code)
  }

  @Test
  fun saveWritesTheSameBytesToANewMediaStoreImage() {
    // As on a device, BitmapFactory gives no bitmap for data that is no image.
    ShadowBitmapFactory.setAllowInvalidImageData(false)
    val saver = JsApp.module<ImageSaverModule>("ImageSaver")
    val png = Base64.decode(PNG, Base64.DEFAULT)
    // The saver takes the base64 with or without a data URI prefix; both must store the same
    // decoded bytes.
    for (input in listOf("data:image/png;base64,$PNG", PNG)) {
      val saved = JsPromise()
      saver.saveBase64Image(input, saved)
      val uri = Uri.parse(saved.await().value as String)
      assertArrayEquals(png, read(uri))
      // IS_PENDING 0 shows the insert was finished, so the image is visible in MediaStore.
      resolver.query(uri, arrayOf(MediaStore.Images.Media.IS_PENDING), null, null, null)!!.use {
        it.moveToFirst()
        assertEquals(0, it.getInt(0))
      }
    }

    val notAnImage = JsPromise()
    // Valid base64 of bytes that are not an image must fail with SAVE_ERROR rather than store
    // them.
    saver.saveBase64Image(Base64.encodeToString("hello".toByteArray(), Base64.NO_WRAP), notAnImage)
    assertEquals("SAVE_ERROR", notAnImage.await().code)
  }

  companion object {
    /** A 2x2 red PNG. */
    private const val PNG =
      "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR42mP4z8AARAwQCgAf7gP9Y167WwAAAABJRU5ErkJggg=="
  }
}
