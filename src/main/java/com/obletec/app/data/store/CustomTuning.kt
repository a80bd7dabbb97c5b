/*
 * Holds a user-made tuning as serializable data and converts it into a Tuning.
 */
package com.obletec.app.data.store

import com.obletec.tuner.dsp.Pitch
import com.obletec.tuner.model.Tuning
import kotlinx.serialization.Serializable

@Serializable
data class CustomTuning(val id: String, val name: String, val strings: List<Int>) {
    /**
     * Each Int is turned into a note name by Pitch.noteName, and the names are joined with single
     * spaces.
     */
    fun toTuning() = Tuning(id, name, strings.joinToString(" ") { Pitch.noteName(it) }, strings, Tuning.Tier.BASIC, true)
}
