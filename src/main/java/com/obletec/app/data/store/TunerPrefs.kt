/*
 * Tuner settings are stored as JSON; absent fields take these defaults, 440.0 Hz and "standard".
 */
package com.obletec.app.data.store

import kotlinx.serialization.Serializable

@Serializable
data class TunerPrefs(val a4Hz: Double = 440.0, val presetId: String = "standard")
