/*
 * Draws one lazy-list row by mapping the row index to its saved job file and passing that file to
 * SavedJobCard.
 */
package dev.zenmevan.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import java.io.File

class SavedJobItemContent(
  private val items: List<File>,
  private val canSendSavedJob: Boolean,
  private val onSendSavedJob: (File) -> Unit,
  private val onShareSavedJob: (File) -> Unit,
  private val onDeleteSavedJob: (File) -> Unit,
  private val nowMs: MutableLongState,
) {
  @Composable
  operator fun LazyItemScope.invoke(
    index: Int,
  ) {
    val file = items[index]
    // The canSendSavedJob flag is the same for every row; reading nowMs here recomposes the row
    // whenever it changes.
    SavedJobCard(
      file,
      nowMs.longValue,
      canSendSavedJob,
      onSendSavedJob,
      onShareSavedJob,
      onDeleteSavedJob,
    )
  }
}
