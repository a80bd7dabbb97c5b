/*
 * Holds a user's plan entitlement, deserialized with kotlinx.serialization from snake_case JSON
 * keys; maxSongSeconds, source, expiresAt and status fall back to defaults when absent.
 */
package com.obletec.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Entitlement(
    @SerialName("plan_id") val planId: String,
    val features: List<String>,
    @SerialName("monthly_song_quota") val monthlySongQuota: Int,
    @SerialName("max_song_seconds") val maxSongSeconds: Int? = null,
    @SerialName("songs_used_this_month") val songsUsedThisMonth: Int,
    @SerialName("quota_resets_at") val quotaResetsAt: String,
    val tester: Boolean,
    @SerialName("billing_enabled") val billingEnabled: Boolean,
    val source: String = "default",
    @SerialName("expires_at") val expiresAt: String? = null,
    val status: String = "active",
) {
    /**
     * Exact, case-sensitive membership test on features.
     */
    fun has(feature: String) = feature in features
    /**
     * True only when planId equals "pro" exactly.
     */
    val isPro get() = planId == "pro"
}
