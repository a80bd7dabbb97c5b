/*
 * Persists app preferences in one Preferences DataStore, with enums stored by name and structured
 * values stored as JSON strings. Each public Flow maps the store's data to a typed value and falls
 * back to a default or null when a key is missing or fails to decode. Setters write one key per
 * edit, except setOverride, which reads the current map, changes one entry and writes the whole
 * map back. The server URL is also kept in an in-memory cache so non-suspending callers can read
 * it through serverUrlBlocking.
 */
package com.obletec.app.data.store

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.obletec.app.data.model.Entitlement

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Top-level delegate, so all PrefsStore instances use the single DataStore for the "prefs" file.
 */
val Context.prefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "prefs")

/** Local prefs: entitlement cache, tuner setup, custom tunings, overrides. */
class PrefsStore(private val context: Context) {
    // Null means not loaded yet; an empty string means loaded but unset. Volatile so a value set
    // by setServerUrl is seen by other threads.
    @Volatile
    var serverUrlCache: String? = null

    // Stored JSON with fields the classes lack still decodes, and default field values are written
    // out too.
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val ds: DataStore<Preferences> get() = context.prefsDataStore

    private object Keys {
        val ENTITLEMENT = stringPreferencesKey("entitlement_json")
        val THEME = stringPreferencesKey("theme")
        val TUNER = stringPreferencesKey("tuner_prefs")
        val CUSTOM_TUNINGS = stringPreferencesKey("custom_tunings")
        val OVERRIDES = stringPreferencesKey("tuning_overrides")  // JSON map jobId -> override
        val SERVER_URL = stringPreferencesKey("server_url")       // optional API server
        val GLOW = stringPreferencesKey("glow")
    }

    // runCatching swallows undecodable JSON, so it surfaces as null rather than as an exception in
    // the flow.
    val entitlement: Flow<Entitlement?> = ds.data.map { p ->
        p[Keys.ENTITLEMENT]?.let { runCatching { json.decodeFromString<Entitlement>(it) }.getOrNull() }
    }
    val theme: Flow<ThemeMode> = ds.data.map { p ->
        p[Keys.THEME]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM
    }
    val glow: Flow<Glow> = ds.data.map { p ->
        p[Keys.GLOW]?.let { runCatching { Glow.valueOf(it) }.getOrNull() } ?: Glow.CORAL
    }
    val tunerPrefs: Flow<TunerPrefs> = ds.data.map { p ->
        p[Keys.TUNER]?.let {
            runCatching { json.decodeFromString<TunerPrefs>(it) }.getOrNull()
        } ?: TunerPrefs()
    }
    val customTunings: Flow<List<CustomTuning>> = ds.data.map { p ->
        p[Keys.CUSTOM_TUNINGS]?.let {
            runCatching { json.decodeFromString<List<CustomTuning>>(it) }.getOrNull()
        } ?: emptyList()
    }
    val overrides: Flow<Map<String, TuningOverride>> = ds.data.map { p ->
        p[Keys.OVERRIDES]?.let {
            runCatching { json.decodeFromString<Map<String, TuningOverride>>(it) }.getOrNull()
        } ?: emptyMap()
    }

    val serverUrl: Flow<String?> = ds.data.map { it[Keys.SERVER_URL]?.takeIf(String::isNotBlank) }

    suspend fun saveEntitlement(e: Entitlement) =
        ds.edit { it[Keys.ENTITLEMENT] = json.encodeToString(e) }

    suspend fun setTheme(m: ThemeMode) = ds.edit { it[Keys.THEME] = m.name }

    suspend fun setGlow(g: Glow) = ds.edit { it[Keys.GLOW] = g.name }

    suspend fun saveTunerPrefs(t: TunerPrefs) =
        ds.edit { it[Keys.TUNER] = json.encodeToString(t) }

    suspend fun saveCustomTunings(list: List<CustomTuning>) =
        ds.edit { it[Keys.CUSTOM_TUNINGS] = json.encodeToString(list) }

    // Passing null removes the entry; e.g. {"a": X} with setOverride("a", null) writes "{}".
    suspend fun setOverride(jobId: String, o: TuningOverride?) {
        val current = overrides.first().toMutableMap()
        if (o == null) current.remove(jobId) else current[jobId] = o
        ds.edit { it[Keys.OVERRIDES] = json.encodeToString(current) }
    }

    /** API server URL. Blank/null clears it. */
    suspend fun setServerUrl(url: String?) {
        // The cache is updated before the write, so serverUrlBlocking sees the new value at once.
        serverUrlCache = if (url != null && !url.isBlank()) url else null
        ds.edit {
            if (url.isNullOrBlank()) it.remove(Keys.SERVER_URL) else it[Keys.SERVER_URL] = url
        }
    }

    /** Cached read; the store is read once when the cache is empty ("" when unset). */
    @Throws(InterruptedException::class)
    fun serverUrlBlocking(): String? {
        val cached = serverUrlCache
            ?: (runBlocking { ds.data.first()[Keys.SERVER_URL] } ?: "").also { serverUrlCache = it }
        return cached.takeIf(String::isNotBlank)
    }

    /** Forgets account-scoped local state; keeps appearance and tuner settings. */
    suspend fun clearAccountData() =
        ds.edit {
            // Only these two keys are removed.
            it.remove(Keys.ENTITLEMENT)
            it.remove(Keys.OVERRIDES)
        }
}
