package com.obletec.app.data.store

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Separate "prefs" file keeps settings apart from the "auth" DataStore file.
 */
internal val Context.prefsDataStore by preferencesDataStore(name = "prefs")
