/*
 * Holds a tuning as a serializable record, mapping snake_case keys, with reference offset and capo
 * defaulting to zero.
 */
package com.obletec.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * presetId, strings and confidence have no defaults, so decoding fails when any of them is
 * missing.
 */
@Serializable
data class Tuning(
    @SerialName("preset_id") val presetId: String,
    val strings: List<Int>,
    @SerialName("reference_offset_cents") val referenceOffsetCents: Double = 0.0,
    val capo: Int = 0,
    val confidence: Double,
)
