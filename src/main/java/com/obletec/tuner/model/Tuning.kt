/*
 * Holds a six-string tuning as MIDI note numbers, ordered from string 6 to string 1, and derives
 * per-string frequencies, labels and string numbers from them.
 */
package com.obletec.tuner.model

import com.obletec.tuner.dsp.Pitch

data class Tuning(
    val id: String,
    val name: String,
    val short: String,
    val strings: List<Int>,
    val tier: Tier = Tier.ALT,
    val custom: Boolean = false,
) {
    init {
        // Every index-based method below assumes indices 0 to 5.
        require(strings.size == 6) { "a tuning needs exactly 6 strings" }
    }

    enum class Tier { BASIC, ALT }

    companion object {
        val STANDARD = Tuning("standard", "Standard", "E A D G B E",
            listOf(40, 45, 50, 55, 59, 64), Tier.BASIC, false)
    }
    fun stringFrequencies(a4: Double = 440.0, offsetCents: Double = 0.0): DoubleArray =
        DoubleArray(6) { i -> Pitch.midiToHz(strings[i] + offsetCents / 100.0, a4) }
    fun noteLabel(index: Int): String = Pitch.noteName(strings[index]) + Pitch.octave(strings[index])
    /**
     * Index 0 gives string 6 and index 5 gives string 1.
     */
    fun stringNumber(index: Int): Int = 6 - index
}
