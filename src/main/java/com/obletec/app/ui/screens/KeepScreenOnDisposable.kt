package com.obletec.app.ui.screens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears keepScreenOn on dispose, so the display can sleep again after leaving.
 */
private class KeepScreenOnDisposable(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
