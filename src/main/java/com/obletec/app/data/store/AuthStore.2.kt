package com.obletec.app.data.store

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore per process; a second instance for "auth" fails.
 */
internal val Context.authDataStore by preferencesDataStore(name = "auth")
