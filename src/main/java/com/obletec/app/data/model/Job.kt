/*
 * Holds one processing job as decoded by kotlinx.serialization, mapping snake_case keys to
 * properties. Defaults let absent optional fields decode, while id, title, status and both
 * timestamps must be present. The computed flags classify the raw status string.
 */
package com.obletec.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Job(
    val id: String,
    val title: String,
    val status: String,           // queued | running | done | failed
    val stage: String? = null,
    val progress: Int = 0,
    val error: String? = null,
    @SerialName("original_seconds") val originalSeconds: Double? = null,
    @SerialName("processed_seconds") val processedSeconds: Double? = null,
    val truncated: Boolean = false,
    @SerialName("plan_id") val planId: String? = null,
    @SerialName("has_stem") val hasStem: Boolean = false,
    @SerialName("audio_available") val audioAvailable: Boolean = false,
    @SerialName("audio_expires_at") val audioExpiresAt: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String,
    val summary: JobSummary? = null,
) {
    val isDone get() = status == "done"
    val isFailed get() = status == "failed"
    /**
     * A status outside the four listed values makes isDone, isFailed and isProcessing all false.
     */
    val isProcessing get() = status == "queued" || status == "running"
}
