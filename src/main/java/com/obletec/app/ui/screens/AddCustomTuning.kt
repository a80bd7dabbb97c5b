package com.obletec.app.ui.screens

import androidx.compose.runtime.MutableState
import com.obletec.app.AppContainer
import com.obletec.app.data.store.CustomTuning
import kotlinx.coroutines.flow.first

private suspend fun addCustomTuning(
    container: AppContainer,
    ct: CustomTuning,
    presetId: MutableState<String>,
    showCustom: MutableState<Boolean>,
) {
    // Takes one snapshot of the stored list, then saves it whole with ct appended; duplicate ids
    // are not filtered.
    val list = container.prefs.customTunings.first()
    container.prefs.saveCustomTunings(list + ct)
    // Selects the new tuning only after the save completes.
    presetId.value = ct.id
    showCustom.value = false
}
