package dev.zenmevan.capture

/**
 * Default content type for saved-job list items: none.
 */
object SavedJobItemsContentTypeDefault : (Any?) -> Nothing? {
  /**
   * Ignores the item and gives every entry a null content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
