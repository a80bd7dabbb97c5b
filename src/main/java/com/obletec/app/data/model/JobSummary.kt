/*
 * Holds optional values for one job, read from snake_case keys wherever SerialName renames a
 * property.
 */
package com.obletec.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so input that lacks any key still decodes.
 */
@Serializable
data class JobSummary(
    @SerialName("tempo_bpm") val tempoBpm: Double? = null,
    val style: String? = null,
    @SerialName("tuning_preset_id") val tuningPresetId: String? = null,
    val capo: Int? = null,
    val confidence: Double? = null,
)
