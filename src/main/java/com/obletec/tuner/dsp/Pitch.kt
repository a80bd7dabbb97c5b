package com.obletec.tuner.dsp

import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Frequency / MIDI / note / cents conversions. All pure math, no dependencies.
 *
 * Cents is a logarithmic measure: 100 cents = 1 semitone, 1200 cents = 1 octave.
 * The "cents off" reading on a tuner is how far the detected frequency is from the
 * nearest target note.
 */
object Pitch {

    val NOTE_NAMES = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

    /** Frequency for a MIDI note number, relative to the A4 reference. */
    fun midiToHz(midi: Double, a4: Double = 440.0): Double =
        a4 * 2.0.pow((midi - 69.0) / 12.0)

    /** Exact (fractional) MIDI note number for a frequency. */
    fun hzToMidi(hz: Double, a4: Double = 440.0): Double =
        12.0 * log2(hz / a4) + 69.0

    /** Signed distance of [hz] from a target frequency, in cents. */
    fun centsBetween(hz: Double, targetHz: Double): Double =
        1200.0 * log2(hz / targetHz)

    fun noteName(midi: Int): String = NOTE_NAMES[((midi % 12) + 12) % 12]

    fun octave(midi: Int): Int = (midi / 12) - 1

    data class Nearest(val midi: Int, val name: String, val octave: Int, val cents: Double, val targetHz: Double)

    /** Nearest equal-temperament note to [hz], with the signed cents offset from that note. */
    fun nearest(hz: Double, a4: Double = 440.0): Nearest {
        val midi = hzToMidi(hz, a4).roundToInt()
        val target = midiToHz(midi.toDouble(), a4)
        return Nearest(midi, noteName(midi), octave(midi), centsBetween(hz, target), target)
    }

    /**
     * Index of the target string frequency closest to [hz] (in cents), or null if none is
     * within [maxCents] — i.e. the detected pitch isn't close to any string and should be
     * treated as "noise / not ready" rather than guessed.
     */
    fun nearestString(hz: Double, stringHz: DoubleArray, maxCents: Double = 250.0): Int? {
        var best = -1
        var bestAbs = Double.MAX_VALUE
        for (i in stringHz.indices) {
            val absCents = abs(centsBetween(hz, stringHz[i]))
            if (absCents < bestAbs) {
                bestAbs = absCents
                best = i
            }
        }
        return if (best >= 0 && bestAbs <= maxCents) best else null
    }

    private fun log2(x: Double): Double = ln(x) / ln(2.0)
}
