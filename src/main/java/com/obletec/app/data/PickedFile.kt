package com.obletec.app.data

import android.net.Uri

/** A picked local audio file, resolved to metadata ready for upload. */
data class PickedFile(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val mimeType: String,
    val durationMs: Long?
)
