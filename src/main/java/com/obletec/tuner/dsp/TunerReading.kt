package com.obletec.tuner.dsp

/**
 * One tuner frame; the nullable pitch fields are null when no tone is detected.
 */
data class TunerReading(
    val frequencyHz: Double?,       // measured frequency, null if no tone
    val noteName: String?,
    val octave: Int?,
    val cents: Double?,             // deviation from nearest note
    val confidence: Double,
    val lowConfidence: Boolean,
    val levelDb: Double,            // input level
    val inTune: Boolean,
    val stringIndex: Int?,          // null = free
    val targetHz: Double?           // snapped string frequency
)
