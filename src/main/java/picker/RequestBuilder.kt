package picker

import contract.MediaPickerContract

/**
 * Builds the request that MediaPickerContract.createIntent takes.
 */
object RequestBuilder {
  class Request(val mediaType: MediaPickerContract.MediaType)

  fun build(mediaType: MediaPickerContract.MediaType): Request = Request(mediaType)
}
