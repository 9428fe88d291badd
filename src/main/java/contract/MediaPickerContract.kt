package contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import picker.RequestBuilder

/**
 * Opens the system photo picker and reads the picked item back from its result.
 */
class MediaPickerContract {

  /** The kind of media the picker offers, as a MIME type. */
  sealed class MediaType(val mimeType: String)

  object ImageOnly : MediaType("image/*")

  /**
   * The photo picker from Android 13 on; before that, the document picker limited to the same
   * MIME type.
   */
  fun createIntent(context: Context, input: RequestBuilder.Request): Intent {
    val action = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      MediaStore.ACTION_PICK_IMAGES
    } else {
      Intent.ACTION_OPEN_DOCUMENT
    }
    return Intent(action).setType(input.mediaType.mimeType)
  }

  /** The picked item's uri, or null when the pick was cancelled or returned none. */
  fun parseResult(resultCode: Int, intent: Intent?): Uri? =
    if (resultCode == Activity.RESULT_OK) intent?.data else null
}
