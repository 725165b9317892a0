/*
 * Effect cleanup that destroys the held splat node, if any, and clears the shared node state.
 */
package dev.zenmevan.capture

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import dev.zenmevan.capture.splat.ShSplatNode

class ShNodeDisposable(
    private val node: ShSplatNode?,
    private val shNodeState: MutableState<ShSplatNode?>,
) : DisposableEffectResult {
    override fun dispose() {
        node?.destroy()
        // The state is cleared even when node is null.
        shNodeState.value = null
    }
}
