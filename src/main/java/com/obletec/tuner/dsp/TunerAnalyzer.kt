package com.obletec.tuner.dsp

import com.obletec.tuner.model.Tuning
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.pow

/**
 * Stateful analyzer that turns raw YIN results into smoothed, debounced [TunerReading]s.
 *
 * Two stabilising layers are combined:
 *
 *  1. Number smoothing — a small median filter over recent confident frames, for a steady readout.
 *  2. String smoothing — a per-string vote. Each frame the nearest string gains credit and every
 *     other string loses some, and the string with the most credit becomes the target, so a
 *     one-off spike on a neighbouring string doesn't immediately change the target.
 */
class TunerAnalyzer(
    var a4Hz: Double = 440.0,
    var offsetCents: Double = 0.0,
    var tuning: Tuning? = null,
    /** If set, target this string index instead of auto-detecting. */
    var manualStringIndex: Int? = null,
    /** Frames quieter than this are treated as silence. */
    private val noiseGateDb: Double = -50.0,
    /** Frames below this YIN confidence are not smoothed in and never count as in tune. */
    private val minProbability: Double = 0.75,
    /** Cents threshold below which we consider the note "in tune". */
    private val inTuneCents: Double = 5.0,
    /** How long we must stay in tune before declaring "in tune" (debounce). */
    private val inTuneHoldMs: Long = 500,
    /** Median window size (frames) for number smoothing. Small = snappier. */
    private val smoothing: Int = 5
) {

    private val history = ArrayDeque<Double>()
    private var inTuneSince: Long = -1L

    /** Index of the last targeted string, reported while there is no signal. */
    private var lastStringIndex: Int? = null

    /**
     * Per-string credit for the string vote. Index = string index. Incremented for the nearest
     * string, decayed for the others each hop.
     */
    private var stringVotes = IntArray(6)

    fun reset() {
        history.clear()
        inTuneSince = -1L
        lastStringIndex = null
        stringVotes.fill(0)
    }

    /**
     * Feed one analysis hop.
     *
     * Number smoothing uses a **median** over the last [smoothing] confident hops. Unlike a mean,
     * the median is not pulled by an occasional outlier frame.
     *
     * String smoothing is a separate vote over string indices; it is skipped when a string is
     * chosen manually.
     */
    fun update(result: Yin.Result, nowMs: Long): TunerReading {
        val levelDb = if (result.rms > 0.0) 20.0 * log10(result.rms) else -120.0
        val tooQuiet = levelDb < noiseGateDb
        val lowConfidence = result.probability < minProbability

        // Silence or no valid estimate: clear history, keep last string for display.
        if (tooQuiet || result.frequency.isNaN() || result.frequency <= 0.0) {
            history.clear()
            inTuneSince = -1L
            return TunerReading(
                frequencyHz = null,
                noteName = null,
                octave = null,
                cents = null,
                confidence = 0.0,
                lowConfidence = false,
                levelDb = levelDb,
                inTune = false,
                stringIndex = lastStringIndex,
                targetHz = null
            )
        }

        if (!lowConfidence) {
            history.addLast(result.frequency)
            while (history.size > smoothing) history.removeFirst()
        }
        val smoothedHz = if (history.isEmpty()) result.frequency else history.sorted()[history.size / 2]

        val a4 = a4Hz
        val tuning = this.tuning

        val cents: Double
        val name: String
        val octave: Int
        val targetHz: Double
        val identifiedString: Int?
        if (tuning == null) {
            val corrected = a4 * 2.0.pow(offsetCents / 1200.0)
            val n = Pitch.nearest(smoothedHz, corrected)
            cents = n.cents
            name = n.name
            octave = n.octave
            targetHz = n.targetHz
            identifiedString = null // chromatic: no fixed string
        } else {
            val targets = tuning.stringFrequencies(a4, offsetCents)
            val forced = manualStringIndex
            if (forced == null) {
                val nearest = Pitch.nearestString(smoothedHz, targets)
                if (nearest == null) {
                    // No string within range → nothing identified.
                    val n = Pitch.nearest(smoothedHz, a4 * 2.0.pow(offsetCents / 1200.0))
                    cents = n.cents
                    name = n.name
                    octave = n.octave
                    targetHz = n.targetHz
                    identifiedString = null
                } else {
                    // Credit the nearest string strongly; decay the rest toward zero.
                    stringVotes[nearest] += 2
                    for (i in stringVotes.indices) {
                        if (i != nearest && stringVotes[i] > 0) stringVotes[i]--
                    }
                    // The most-credited string wins; ties go to the lowest index.
                    var best: Int? = null
                    for (i in stringVotes.indices) {
                        if (best == null || stringVotes[i] > stringVotes[best]) best = i
                    }
                    val top = best ?: nearest
                    lastStringIndex = top
                    identifiedString = top
                    targetHz = targets[top]
                    cents = Pitch.centsBetween(smoothedHz, targets[top])
                    name = Pitch.noteName(tuning.strings[top])
                    octave = Pitch.octave(tuning.strings[top])
                }
            } else {
                lastStringIndex = forced
                identifiedString = forced
                targetHz = targets[forced]
                cents = Pitch.centsBetween(smoothedHz, targets[forced])
                name = Pitch.noteName(tuning.strings[forced])
                octave = Pitch.octave(tuning.strings[forced])
            }
        }

        val isInTune = abs(cents) <= inTuneCents && !lowConfidence
        if (isInTune) {
            if (inTuneSince < 0) inTuneSince = nowMs
        } else {
            inTuneSince = -1L
        }
        val stableInTune = isInTune && (nowMs - inTuneSince) >= inTuneHoldMs

        return TunerReading(
            frequencyHz = smoothedHz,
            noteName = name,
            octave = octave,
            cents = cents,
            confidence = result.probability,
            levelDb = levelDb,
            inTune = stableInTune,
            stringIndex = identifiedString,
            targetHz = targetHz,
            lowConfidence = lowConfidence
        )
    }
}
