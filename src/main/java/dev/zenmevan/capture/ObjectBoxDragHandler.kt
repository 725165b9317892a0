/*
 * Records a drag gesture in two shared offsets: start holds where the drag began and end follows
 * the pointer.
 */
package dev.zenmevan.capture

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ObjectBoxDragHandler(
  private val start: MutableState<Offset>,
  private val end: MutableState<Offset>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
      onDragStart = { offset ->
        start.value = offset
        end.value = offset
      },
      onDrag = { change, _ ->
        end.value = change.position
      },
    )
  }
}
