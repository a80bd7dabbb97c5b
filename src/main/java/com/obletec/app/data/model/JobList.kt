/*
 * Serializable wrapper that holds a list of Job entries under the key jobs.
 */
package com.obletec.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class JobList(
    val jobs: List<Job>,
)
