package com.obletec.app.data.store

import kotlinx.serialization.Serializable

/**
 * Persisted tuning choice: a tuning preset id plus the capo position.
 */
@Serializable
data class TuningOverride(
    val presetId: String,
    val capo: Int,
)
