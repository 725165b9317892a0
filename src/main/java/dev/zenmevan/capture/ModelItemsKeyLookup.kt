package dev.zenmevan.capture

class ModelItemsKeyLookup(
  private val key: kotlin.Function1<java.io.File, kotlin.Any>,
  private val items: kotlin.collections.List<java.io.File>,
) : kotlin.Function1<kotlin.Int, kotlin.Any> {
  /**
   * Maps a list index to the key of that file; the index must be within items.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
