package com.obletec.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obletec.app.AppContainer
import com.obletec.app.data.store.TunerPrefs

private suspend fun saveReferenceA4(
    container: AppContainer,
    prefs: State<TunerPrefs>,
    a4: MutableState<Double>,
) {
    // Saves a4 into a copy of current prefs; every other field stays unchanged.
    container.prefs.saveTunerPrefs(prefs.value.copy(referenceA4 = a4.value))
}
