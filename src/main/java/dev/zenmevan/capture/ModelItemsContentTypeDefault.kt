package dev.zenmevan.capture

/**
 * Default content type for model list items: none.
 */
object ModelItemsContentTypeDefault : (Any?) -> Nothing? {
  /**
   * Ignores the item and gives every entry a null content type.
   */
  override fun invoke(item: Any?): Nothing? = null
}
