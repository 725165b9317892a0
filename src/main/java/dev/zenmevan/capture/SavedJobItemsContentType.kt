package dev.zenmevan.capture

class SavedJobItemsContentType(
  private val contentType: kotlin.Function1<@kotlin.ParameterName(name = "file") java.io.File, kotlin.Any?>,
  private val items: kotlin.collections.List<java.io.File>,
) : kotlin.Function1<kotlin.Int, kotlin.Any?> {
  /**
   * Maps a list index to that file's content type; the index must be within items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
