/*
 * Saves a base64-encoded image, with or without a data URI prefix, to the device's Pictures
 * collection and resolves with the new item's URI. saveBase64Image decodes the bytes into a bitmap
 * only to check that they form an image and to learn its MIME type. saveBitmapToGallery then
 * writes the original bytes unchanged: on Android 10 and later through MediaStore, and on older
 * versions as a plain file plus a MediaStore row.
 */
package com.altavan

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.MimeTypeMap

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class ImageSaverModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "ImageSaver"

  @ReactMethod
  fun saveBase64Image(base64: String, promise: Promise) {
    try {
      // Strip the data URI prefix if present
      val base64Data = if (base64.contains(",")) {
        base64.substring(base64.indexOf(",") + 1)
      } else {
        base64
      }

      // Decode base64 to bytes
      val bytes = Base64.decode(base64Data, Base64.DEFAULT)

      // Decode bytes to bitmap; the options learn the image's own type
      val options = BitmapFactory.Options()
      val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
          ?: throw Exception("Failed to decode image from base64")

      // Save to gallery
      val uri = saveBitmapToGallery(bitmap, bytes, options.outMimeType ?: "image/jpeg")

      // The bitmap served only as a check and a source for the type, so it is released once the
      // bytes are saved.
      bitmap.recycle()

      promise.resolve(uri.toString())
    } catch (e: Exception) {
      promise.reject("SAVE_ERROR", "Failed to save image: ${e.message}")
    }
  }

  private fun saveBitmapToGallery(bitmap: Bitmap, originalBytes: ByteArray, mimeType: String): android.net.Uri {
    val context = reactApplicationContext
    // The extension follows the detected type, so image/png gives png; a type with no known
    // extension falls back to jpg.
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
    val filename = "IMG_${System.currentTimeMillis()}.$extension"

    // Preserve original quality - do NOT recompress unless necessary
    val output: OutputStream?

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Android 10+ (API 29+): Use MediaStore API
      val contentValues = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, filename)
        put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
        // IS_PENDING 1 keeps the entry hidden from other apps while the bytes are written; the
        // update below sets it to 0 to publish it.
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }

      val imageUri = context.contentResolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        contentValues
      ) ?: throw Exception("Failed to create MediaStore entry")

      output = context.contentResolver.openOutputStream(imageUri)
      // use returns Unit once the stream has opened, so the throw happens only when
      // openOutputStream returned null.
      output?.use {
        // Write original bytes to preserve quality
        it.write(originalBytes)
        it.flush()
      } ?: throw Exception("Failed to open output stream")

      contentValues.clear()
      contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
      context.contentResolver.update(imageUri, contentValues, null, null)

      return imageUri
    } else {
      // Android 9 and below: write to the public Pictures directory
      val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
      val file = File(picturesDir, filename)

      FileOutputStream(file).use {
        it.write(originalBytes)
        it.flush()
      }

      // Make file visible to gallery apps
      val contentValues = ContentValues().apply {
        put(MediaStore.Images.Media.DATA, file.absolutePath)
        put(MediaStore.Images.Media.MIME_TYPE, mimeType)
      }
      context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

      // This branch returns a file URI, while the MediaStore branch returns a content URI.
      return android.net.Uri.fromFile(file)
    }
  }
}
