package com.obletec.tuner.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * YIN monophonic pitch estimator with:
 *   - cumulative-mean-normalized difference + absolute-threshold lag selection
 *   - parabolic interpolation for sub-sample lag
 *   - phase-vocoder refinement (frequency from inter-half-window phase).
 * Work buffers are preallocated.
 */
class Yin(
    val sampleRate: Int,
    val bufferSize: Int = 4096,
    minFrequency: Double = 55.0,
    maxFrequency: Double = 1200.0,
    private val threshold: Double = 0.12
) {
    /**
     * Longest lag checked, set by the lowest frequency: 44100 Hz at 55 Hz gives 801, capped at
     * half the buffer.
     */
    private val tauMax = (sampleRate / minFrequency).toInt().coerceAtMost(bufferSize / 2)
    private val tauMin = (sampleRate / maxFrequency).toInt().coerceAtLeast(2)
    /**
     * Keeps x[j + tau] inside bufferSize for every tau up to tauMax; for example, 4096 - 801 =
     * 3295.
     */
    private val window = bufferSize - tauMax           // integration window length

    private val differenceFunction = DoubleArray(tauMax + 1)

    private val cumulativeMean = DoubleArray(tauMax + 1)

    data class Result(val frequency: Double, val probability: Double, val rms: Double)

    init {
        require(window > tauMax) { "bufferSize too small for minFrequency: need > 2 * sampleRate/minFrequency" }
    }

    fun process(buffer: FloatArray): Result {
        // Longer buffers are accepted, but only the first bufferSize samples are read.
        require(buffer.size >= bufferSize) { "buffer shorter than bufferSize" }
        val rms = rms(buffer)
        difference(buffer)
        cumulativeMeanNormalizedDifference()
        val tau = absoluteThreshold()
        if (tau < 0) {
            // no period clearly meets the criteria -> no confident tone
            return Result(Double.NaN, 0.0, rms)
        }
        val tauF = parabolicInterpolation(tau)
        // Fractional lag to Hz; for example, 44100 / 100.23 ≈ 440 Hz.
        val frequency = sampleRate / tauF
        val frequencyRefined = refineWithPhase(buffer, frequency)
        return Result(frequencyRefined, (1.0 - cumulativeMean[tau]).coerceIn(0.0, 1.0), rms)
    }

    /**
     * Refine the YIN coarse frequency with the phase evolution between two half-length
     * Hann-windowed halves of the buffer, evaluated at the estimated frequency. The
     * 2*pi ambiguity of the phase difference is resolved by anchoring on the YIN estimate.
     * The YIN value is kept unchanged if the energy is zero, the magnitude at the
     * estimate is too small relative to the energy, or the corrected value is not
     * positive or lies 50 cents or more away from the estimate.
     */
    private fun refineWithPhase(buffer: FloatArray, fEst: Double): Double {
        val half = bufferSize / 2
        val w = fEst * 2.0 * PI / sampleRate

        var re1 = 0.0; var im1 = 0.0; var re2 = 0.0; var im2 = 0.0
        var eHan = 0.0
        for (n in 0 until half) {
            val win = 0.5 - cos(n * 2.0 * PI / (half - 1)) * 0.5
            val phase = w * n
            val c = cos(phase)
            val s = sin(phase)
            val v1 = buffer[n].toDouble(); val v2 = buffer[n + half].toDouble()
            val v1w = v1 * win; val v2w = v2 * win
            re1 += v1w * c; im1 -= v1w * s
            re2 += v2w * c; im2 -= v2w * s
            eHan += win * (buffer[n] * buffer[n] + buffer[n + half] * buffer[n + half]) / 2
        }
        val mag = sqrt((re1 * re1 + im1 * im1 + re2 * re2 + im2 * im2) / 2.0)
        // If the magnitude at fEst is below 2% of the windowed energy per sample, the phase is not
        // used and the coarse estimate is kept.
        if (eHan <= 0.0 || mag * mag < eHan * 0.02 * half) return fEst

        val theta = atan2(im2, re2) - atan2(im1, re1)
        // Adds the multiple of 2π that lands closest to the phase advance w * half expected at
        // fEst.
        val resolved = theta + Math.round((w * half - theta) / (2.0 * PI)) * (2.0 * PI)
        // Divides the phase advance over half samples by their duration in radians to give Hz.
        val fFine = resolved * sampleRate / (half * 2.0 * PI)
        if (fFine <= 0.0) return fEst

        // Within 50 cents of the YIN estimate -> accept
        val centsOff = abs(ln(fFine / fEst) * 1200.0 / ln(2.0))
        return if (centsOff < 50.0) fFine else fEst
    }

    private fun rms(a: FloatArray): Double {
        var sum = 0.0
        for (i in 0 until bufferSize) sum += a[i].toDouble() * a[i]
        return sqrt(sum / bufferSize)
    }

    // d(tau) = sum_{j} (x[j] - x[j+tau])^2 over the integration window
    private fun difference(x: FloatArray) {
        differenceFunction[0] = 0.0
        for (tau in 1..tauMax) {
            var sum = 0.0
            for (j in 0 until window) {
                val delta = x[j] - x[j + tau]
                sum += delta * delta
            }
            differenceFunction[tau] = sum
        }
    }

    // d'(tau) = d(tau) * tau / sum_{k=1..tau} d(k)
    private fun cumulativeMeanNormalizedDifference() {
        cumulativeMean[0] = 1.0
        var running = 0.0
        for (tau in 1..tauMax) {
            running += differenceFunction[tau]
            // Silence makes running zero; 1.0 there avoids dividing by zero and stays above the
            // default thresholds.
            cumulativeMean[tau] = if (running == 0.0) 1.0 else differenceFunction[tau] * tau / running
        }
    }

    // First local minimum (descend into it) of d' below threshold; fall back to global min among
    // candidates in tauMin..tauMax whose d' < 0.35.
    private fun absoluteThreshold(): Int {
        var tau = tauMin
        while (tau <= tauMax) {
            if (cumulativeMean[tau] < threshold) {
                // Walks down to the bottom of the dip instead of returning its first sub-threshold
                // lag.
                while (tau + 1 <= tauMax && cumulativeMean[tau + 1] < cumulativeMean[tau]) tau++
                return tau
            }
            tau++
        }
        var best = -1
        var bestVal = 0.35     // only accept as fallback below this; otherwise report unpitched
        for (t in tauMin..tauMax) {
            if (cumulativeMean[t] < bestVal) { bestVal = cumulativeMean[t]; best = t }
        }
        return best
    }

    private fun parabolicInterpolation(tau: Int): Double {
        // Edge lags lack a neighbour on one side, so the integer lag is returned.
        if (tau <= 0 || tau >= tauMax) return tau.toDouble()
        val s0 = cumulativeMean[tau - 1]
        val s1 = cumulativeMean[tau]
        val s2 = cumulativeMean[tau + 1]
        val denom = 2 * (2 * s1 - s2 - s0)
        if (denom == 0.0) return tau.toDouble()
        // Vertex of the parabola through the three points; equal neighbours give zero offset.
        return tau + (s2 - s0) / denom
    }
}
