/*
 * Maps a list index to the content type of the file at that index.
 */
package dev.zenmevan.capture

import java.io.File

class SavedJobItemsContentType(
  private val contentType: (File) -> Any?,
  private val items: List<File>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
