/*
 * Holds one decoded note with pitch, timing, string, fret and confidence.
 */
package com.obletec.app.data.model

import kotlinx.serialization.Serializable

/**
 * Only finger has a default, so JSON may omit it; any other missing field fails decoding.
 */
@Serializable
data class Note(
    val pitch: Int,
    val start: Double,
    val end: Double,
    val string: Int,
    val fret: Int,
    val finger: String? = null,
    val confidence: Double,
)
