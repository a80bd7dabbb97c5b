/*
 * Backs the tutorial screen for one job. On creation it fetches the job, its tutorial result and
 * the stored tuning overrides, records a view event, publishes the combined state through ui, and
 * starts the player on the job's audio. A stored override replaces the result's tuning and capo
 * and re-fingers the notes. Load failures end loading with an error message.
 */
package com.obletec.app.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.obletec.app.AppContainer
import com.obletec.app.analytics.AnalyticsTracker
import com.obletec.app.data.model.Job
import com.obletec.app.data.model.TutorialResult
import com.obletec.app.data.store.TuningOverride
import com.obletec.app.domain.Fingering
import com.obletec.app.ui.TutorialPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TutorialViewModel(
    private val container: AppContainer,
    private val jobId: String,
    val player: TutorialPlayer,
) : ViewModel() {

    /**
     * Each model gets its own TutorialPlayer, built from the container's context, HTTP client and
     * auth store, which it releases in onCleared.
     */
    class Factory(private val container: AppContainer, private val jobId: String) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            TutorialViewModel(
                container,
                jobId,
                TutorialPlayer(container.context, container.api.okHttp, container.authStore),
            ) as T
    }

    private val _ui = MutableStateFlow(TutorialUi())
    val ui: StateFlow<TutorialUi> = _ui

    init {
        viewModelScope.launch {
            try {
                val job = container.jobs.job(jobId)
                val result = container.jobs.result(jobId)
                // Reads the overrides map once and does not follow later changes.
                val overrides = container.jobs.overrides.first()
                container.analytics.track(
                    AnalyticsTracker.Event.TUTORIAL_VIEWED,
                    mapOf("style" to (result.rhythmSections.firstOrNull()?.style ?: "unknown"))
                )
                applyResult(job, result, overrides[jobId])
                // A stem URL is requested only when the job has a stem; otherwise the player gets
                // null.
                player.load(
                    mixUrl = container.jobs.audioUrl(jobId),
                    stemUrl = if (job.hasStem) container.jobs.stemUrl(jobId) else null,
                )
            } catch (e: Exception) {
                _ui.value = _ui.value.copy(loading = false, error = e.message ?: "Could not load tutorial")
            }
        }
    }

    private fun applyResult(job: Job, result: TutorialResult, override: TuningOverride?) {
        val base = container.tunings.fromResult(result.tuning.presetId, result.tuning.strings)
        // With an override, both tuning and capo come from it, and notes are remapped to the
        // preset's strings. For example, override capo 2 over result capo 0 gives effectiveCapo 2.
        val preset = override?.let { container.tunings.preset(it.presetId) } ?: base
        val capo = override?.capo ?: result.tuning.capo
        val notes = if (override != null)
            Fingering.remap(result.notes, preset.strings, capo) else result.notes
        _ui.value = _ui.value.copy(
            loading = false, job = job, result = result,
            effectiveTuning = preset, effectiveCapo = capo, notes = notes,
            overridden = override != null,
        )
    }

    /** Stores the tuning override (a null preset clears it) and re-fingers the result with it. */
    fun overrideTuning(presetId: String?, capo: Int) {
        // Result stays null until loading succeeds, so earlier calls are ignored.
        val result = _ui.value.result ?: return
        viewModelScope.launch {
            val override = presetId?.let { TuningOverride(it, capo) }
            container.jobs.setOverride(jobId, override)
            // Job is set in the same update as result, so it is non-null here.
            applyResult(_ui.value.job!!, result, override)
        }
    }

    fun setTab(tab: Int) {
        _ui.value = _ui.value.copy(tab = tab)
    }

    fun setHybridView(view: Int) {
        _ui.value = _ui.value.copy(hybridView = view)
    }

    override fun onCleared() {
        player.release()
    }
}
