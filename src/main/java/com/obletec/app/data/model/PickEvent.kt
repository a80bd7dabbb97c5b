/*
 * Serializable picked note: beat position, string number and an optional finger label that
 * defaults to null.
 */
package com.obletec.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PickEvent(
    val beat: Double,
    val string: Int,
    val finger: String? = null
)
