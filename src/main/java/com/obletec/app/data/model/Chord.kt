/*
 * Holds one chord name with its start and end values and a confidence score, serializable through
 * kotlinx.serialization.
 */
package com.obletec.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class Chord(
    val name: String,
    val start: Double,
    val end: Double,
    val confidence: Double,
)
