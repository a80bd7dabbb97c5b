package com.obletec.app.analytics

/**
 * Records app events; implementations can be swapped, e.g. for a no-op.
 */
interface AnalyticsTracker {
    /**
     * params defaults to empty.
     */
    fun track(event: Event, params: Map<String, String> = emptyMap())

    enum class Event(val key: String) {
        SIGN_UP("sign_up"),
        UPLOAD_STARTED("upload_started"),
        TUTORIAL_VIEWED("tutorial_viewed"),
        TUNER_OPENED("tuner_opened"),
        TUNER_STRING_IN_TUNE("tuner_string_in_tune"),
        TUNE_TO_SONG_TAPPED("tune_to_song_tapped"),
        PAYWALL_SHOWN("paywall_shown"),
        PURCHASE_STARTED("purchase_started"),
        PURCHASE_COMPLETED("purchase_completed"),
        QUOTA_HIT("quota_hit"),
    }
}
