/*
 * Holds one tutorial analysis result as a kotlinx.serialization data class whose snake_case JSON
 * keys map onto Kotlin properties.
 */
package com.obletec.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only tempo_bpm, solo_guitar and tuning lack defaults, so input missing any of them fails to
 * decode; absent lists become empty, and absent duration or confidence become null.
 */
@Serializable
data class TutorialResult(
    @SerialName("schema_version") val schemaVersion: Int = 1,
    @SerialName("tempo_bpm") val tempoBpm: Double,
    @SerialName("time_signature") val timeSignature: String = "4/4",
    @SerialName("solo_guitar") val soloGuitar: Boolean,
    val tuning: Tuning,
    val chords: List<Chord> = emptyList(),
    val notes: List<Note> = emptyList(),
    @SerialName("rhythm_sections") val rhythmSections: List<RhythmSection> = emptyList(),
    @SerialName("duration_seconds") val durationSeconds: Double? = null,
    val confidence: Double? = null,
    @SerialName("locked_features") val lockedFeatures: List<String> = emptyList(),
)
