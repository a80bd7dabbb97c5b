/*
 * Holds the tutorial screen's state as one immutable value. By default it shows the loading state,
 * with no job, result or error, capo 0 and the first tab.
 */
package com.obletec.app.ui.screens

import com.obletec.app.data.model.Job
import com.obletec.app.data.model.Note
import com.obletec.app.data.model.TutorialResult
import com.obletec.tuner.model.Tuning

data class TutorialUi(
    val job: Job? = null,
    val result: TutorialResult? = null,
    val effectiveTuning: Tuning? = null,
    val effectiveCapo: Int = 0,
    val notes: List<Note> = emptyList(),
    val overridden: Boolean = false,
    val loading: Boolean = true,
    val error: String? = null,
    val tab: Int = 0,
    val hybridView: Int = 0
)
