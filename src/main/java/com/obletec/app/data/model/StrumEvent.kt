package com.obletec.app.data.model

import kotlinx.serialization.Serializable

/**
 * One strum on a beat; direction is "down" or "up".
 */
@Serializable
data class StrumEvent(
    val beat: Double,
    val direction: String
)
