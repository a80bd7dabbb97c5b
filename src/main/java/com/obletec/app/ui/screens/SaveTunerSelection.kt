package com.obletec.app.ui.screens

import androidx.compose.runtime.State
import com.obletec.app.AppContainer
import com.obletec.app.data.store.TunerPrefs
import com.obletec.tuner.model.Tuning

private suspend fun saveTunerSelection(
    container: AppContainer,
    tuning: Tuning,
    prefs: State<TunerPrefs>,
) {
    // Copies the current prefs snapshot so only tuningId changes; other fields keep their values.
    container.prefs.saveTunerPrefs(prefs.value.copy(tuningId = tuning.id))
}
