/*
 * Route patterns for navigation, each paired with a builder that fills its placeholders with
 * concrete values.
 */
package com.obletec.app.ui

import android.net.Uri

/** Navigation route constants. */
object Routes {
    const val LIBRARY = "library"
    const val ACCOUNT = "account"
    const val UPLOAD = "upload"
    const val PROCESSING = "processing/{jobId}"
    const val TUTORIAL = "tutorial/{jobId}"
    const val PAYWALL = "paywall"
    const val LEGAL = "legal/{doc}"
    const val MIC_RATIONALE = "mic"  // microphone rationale
    /** preset = preset name; offset = offset in cents; guided = guided mode flag. */
    const val TUNER = "tuner?preset={preset}&offset={offset}&guided={guided}"
    /** Song tuner with a required preset. */
    const val TUNER_SONG =
        "tuner_song?preset={preset}&offset={offset}"
    fun processing(jobId: String) = "processing/$jobId"
    fun tutorial(jobId: String) = "tutorial/$jobId"
    /**
     * A null preset becomes an empty value, and the offset is always written as a Double, so the
     * defaults give "tuner?preset=&offset=0.0&guided=false". The preset is URL-encoded.
     */
    fun tuner(preset: String? = null, offsetCents: Double = 0.0, guided: Boolean = false) =
        "tuner?preset=${Uri.encode(preset ?: "")}&offset=$offsetCents&guided=$guided"
    /**
     * The preset is URL-encoded, so a name with #, /, & or ? arrives whole.
     */
    fun tunerForSong(preset: String, offsetCents: Double) =
        "tuner_song?preset=${Uri.encode(preset)}&offset=$offsetCents"
    fun legal(doc: String) = "legal/$doc"
}
