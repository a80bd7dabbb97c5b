/*
 * Wraps ApiClient and PrefsStore, and keeps an in-memory jobs list (exposed as a StateFlow) plus a
 * per-id result cache in step with the backend. Each mutating method calls the API first and
 * changes local state only after that call returns, so a thrown exception leaves the cached list
 * unchanged. describe runs first, turning a content Uri into a PickedFile, which upload then
 * sends.
 */
package com.obletec.app.data

import android.content.ContentResolver
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import com.obletec.app.data.api.ApiClient
import com.obletec.app.data.model.Job
import com.obletec.app.data.model.TutorialResult
import com.obletec.app.data.store.PrefsStore
import com.obletec.app.data.store.TuningOverride
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Facade over the backend API + local prefs. Keeps a cached jobs list and result cache. */
class JobsRepository(
    private val api: ApiClient,
    private val prefs: PrefsStore
) {
    private val _jobs = MutableStateFlow<List<Job>>(emptyList())
    val jobs: StateFlow<List<Job>> = _jobs

    /**
     * Entries are dropped only by delete or replaced by a forced result call.
     */
    private val resultCache = HashMap<String, TutorialResult>()

    val overrides: Flow<Map<String, TuningOverride>> = prefs.overrides

    suspend fun refresh(): List<Job> {
        val list = api.listJobs().jobs
        _jobs.value = list
        return list
    }

    suspend fun job(id: String): Job {
        val job = api.job(id)
        // A matching id is replaced in place. The fetched job is added only when the list is
        // empty, so with [a, b] cached, fetching c returns c and leaves the list as [a, b].
        _jobs.value = _jobs.value.map { if (it.id == id) job else it }.ifEmpty { listOf(job) }
        return job
    }

    suspend fun result(id: String, force: Boolean = false): TutorialResult {
        // With force set, the cache is skipped, but the fresh result still overwrites it below.
        if (!force) resultCache[id]?.let { return it }
        val r = api.result(id)
        resultCache[id] = r
        return r
    }

    suspend fun delete(id: String) {
        api.deleteJob(id)
        resultCache.remove(id)
        prefs.setOverride(id, null)
        _jobs.value = _jobs.value.filterNot { it.id == id }
    }

    fun stemUrl(id: String) = api.stemUrl(id)
    fun audioUrl(id: String) = api.audioUrl(id)

    suspend fun setOverride(id: String, override: TuningOverride?) =
        prefs.setOverride(id, override)

    suspend fun upload(
        resolver: ContentResolver,
        file: PickedFile,
        rightsAccepted: Boolean,
        onProgress: (Float) -> Unit
    ): Job {
        // Drops the extension: "song.mp3" becomes "song", and "noext" stays whole. ".mp3" leaves a
        // blank name, so it becomes "Untitled".
        val filename = file.name.substringBeforeLast('.').ifBlank { "Untitled" }
        val job = api.upload(
            filename,
            file.mimeType,
            file.sizeBytes,
            {
                // Opens a new stream on each call and throws IllegalStateException if the resolver
                // returns null.
                resolver.openInputStream(file.uri) ?: error("cannot open file")
            },
            rightsAccepted,
            onProgress
        )
        // Newest upload goes first.
        _jobs.value = listOf(job) + _jobs.value
        return job
    }

    companion object {
        /** Resolve a content Uri into uploadable metadata, off the main thread. */
        suspend fun describe(resolver: ContentResolver, uri: Uri): PickedFile =
            withContext(Dispatchers.IO) {
                // These defaults are kept when the query returns no cursor, no row or no matching
                // column.
                var name = "audio"
                var size = -1L
                resolver.query(
                    uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null
                )?.use { c ->
                    if (c.moveToFirst()) {
                        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }
                        if (ni != null) name = c.getString(ni) ?: name
                        val si = c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }
                        if (si != null) size = c.getLong(si)
                    }
                }
                // If no size was found, the whole stream is read to count its bytes; an unopenable
                // Uri gives 0.
                if (size < 0) {
                    size = resolver.openInputStream(uri)?.use { input ->
                        val buf = ByteArray(65_536); var total = 0L
                        var n = input.read(buf)
                        while (n >= 0) { total += n; n = input.read(buf) }
                        total
                    } ?: 0L
                }
                val mimeType = resolver.getType(uri) ?: "application/octet-stream"
                // Any failure, such as a null descriptor or a non-numeric duration, yields a null
                // duration.
                val durationMs = runCatching {
                    MediaMetadataRetriever().use { r ->
                        resolver.openFileDescriptor(uri, "r")!!.use { r.setDataSource(it.fileDescriptor) }
                        r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                    }
                }.getOrNull()
                PickedFile(uri, name, size, mimeType, durationMs)
            }
    }
}
