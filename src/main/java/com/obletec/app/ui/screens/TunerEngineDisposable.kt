package com.obletec.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.obletec.tuner.audio.TunerEngine

/**
 * Stops the engine on dispose, so it does not keep running after leaving composition.
 */
private class TunerEngineDisposable(
    private val engine: TunerEngine,
) : DisposableEffectResult {
    override fun dispose() {
        engine.stop()
    }
}
