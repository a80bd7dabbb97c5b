/*
 * Immutable snapshot of tutorial playback that the player publishes; each update copies it with
 * changed fields, so every other field keeps its last value.
 */
package com.obletec.app.ui

/**
 * Tutorial player UI state:
 *  - dual-source toggle: full mix vs extracted guitar stem (both full length),
 *  - A-B loop markers,
 *  - time-stretched playback 50–100 %.
 */
data class PlayerState(
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val playing: Boolean = false,
    /** Playback speed, 0.50..1.00 — pitch-preserved via PlaybackParameters. */
    val speed: Float = 1f,
    /** A-B loop markers in ms; null when no loop is set. */
    val loopA: Long? = null,
    val loopB: Long? = null,
    val source: Source = Source.MIX,
    val ready: Boolean = false,
    val error: String? = null,
) {
    enum class Source { MIX, GUITAR }
    /**
     * True only when both markers are set; a single marker never loops.
     */
    val loopActive: Boolean get() = loopA != null && loopB != null
}
