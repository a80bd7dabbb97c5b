package com.obletec.app.ui.screens

/** Tuning verdict with the label shown to the player. */
internal enum class Advice(val label: String) {
    SILENT("Play a string"),
    /**
     * LOW shows "TUNE UP" because a flat string must be raised.
     */
    LOW("TUNE UP"),
    HIGH("TUNE DOWN"),
    CLOSE("ALMOST"),
    PERFECT("PERFECT"),
    NOISY("Play one string at a time")
}
