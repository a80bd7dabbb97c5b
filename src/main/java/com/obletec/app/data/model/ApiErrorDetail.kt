/*
 * Holds five optional values for kotlinx.serialization, each defaulting to null when absent.
 */
package com.obletec.app.data.model

import kotlinx.serialization.Serializable

/**
 * The null defaults make every key optional, so decoding accepts objects missing any of them.
 */
@Serializable
data class ApiErrorDetail(
    val code: String? = null,
    val message: String? = null,
    val used: Int? = null,
    val quota: Int? = null,
    val feature: String? = null,
)
