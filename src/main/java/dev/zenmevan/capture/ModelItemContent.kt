/*
 * Draws one lazy-list row by mapping the row index to its model file and passing that file to
 * ModelCard.
 */
package dev.zenmevan.capture

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import java.io.File

class ModelItemContent(
  private val items: List<File>,
  private val modelNames: Map<String, String>,
  private val onViewModel: (File) -> Unit,
  private val onRefreshModel: (File) -> Unit,
  private val onDeleteModel: (File) -> Unit,
  private val nowMs: MutableLongState,
) {
  @Composable
  operator fun LazyItemScope.invoke(
    index: Int,
  ) {
    val file = items[index]
    // The display name is keyed by the file name without extension and is null when missing;
    // reading nowMs here recomposes the row whenever it changes.
    ModelCard(
      file,
      modelNames[file.nameWithoutExtension],
      nowMs.longValue,
      onViewModel,
      onRefreshModel,
      onDeleteModel,
    )
  }
}
