/*
 * Effect cleanup that unregisters the thermal status listener, and does nothing when no
 * PowerManager was given.
 */
package dev.zenmevan.capture

import android.os.PowerManager

import androidx.compose.runtime.DisposableEffectResult

class ThermalListenerDisposable(
    private val pm: PowerManager?,
    private val listener: PowerManager.OnThermalStatusChangedListener,
) : DisposableEffectResult {
    override fun dispose() { pm?.removeThermalStatusListener(listener) }
}
