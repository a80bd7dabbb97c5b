/*
 * Holds a user record decoded from JSON, mapping snake_case keys like user_id onto camelCase
 * properties.
 */
package com.obletec.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Me(
    @SerialName("user_id") val userId: String,
    @SerialName("auth_provider") val authProvider: String,
    @SerialName("created_at") val createdAt: String,
    val entitlement: Entitlement,
)
