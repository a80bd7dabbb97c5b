package com.obletec.app.data

import android.content.Context
import com.obletec.app.data.store.PrefsStore
import com.obletec.tuner.dsp.Pitch
import com.obletec.tuner.model.Tuning
import com.obletec.tuner.model.TuningPresets
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TuningsRepository(context: Context, private val prefs: PrefsStore) {

    /** Built-in presets bundled with the app (loaded from assets/config/tunings.yaml). */
    val presets: List<Tuning> by lazy {
        // Read once on first access. `use` closes the stream even if parsing throws, and a parse
        // error surfaces at that first access.
        context.assets.open("config/tunings.yaml").use { TuningPresets.parse(it) }
    }

    /** Built-ins followed by the user's custom tunings. */
    val all: Flow<List<Tuning>> = prefs.customTunings.map { custom ->
        presets + custom.map { it.toTuning() }
    }

    /**
     * Searches only the built-in presets, never custom tunings. If ids repeat, the first match
     * wins.
     */
    fun preset(id: String): Tuning? = presets.firstOrNull { it.id == id }

    /** Returns the preset with the given id, or an ad-hoc tuning named after the id and its notes. */
    fun fromResult(presetId: String, strings: List<Int>): Tuning =
        preset(presetId) ?: Tuning(
            presetId,
            presetId,
            strings.joinToString(" ") { Pitch.noteName(it) },
            strings,
        )
}
