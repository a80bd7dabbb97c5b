/*
 * Serializable rhythm span from start to end with a style and a confidence; the strum and picking
 * pattern lists are optional, null when omitted, and read from snake_case keys.
 */
package com.obletec.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RhythmSection(
    val start: Double,
    val end: Double,
    val style: String,
    @SerialName("strum_pattern")
    val strumPattern: List<StrumEvent>? = null,
    @SerialName("picking_pattern")
    val pickingPattern: List<PickEvent>? = null,
    val confidence: Double
)
