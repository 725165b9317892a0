/*
 * Maps a list index to the key of the file at that index.
 */
package dev.zenmevan.capture

import java.io.File

class SavedJobItemsKeyLookup(
  private val key: (File) -> Any,
  private val items: List<File>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
