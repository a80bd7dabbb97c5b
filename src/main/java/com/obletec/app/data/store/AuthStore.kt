/*
 * Keeps the device id, access and refresh tokens and user id in a preferences DataStore named
 * "auth". It offers flows for observers, suspend reads for coroutines and runBlocking variants for
 * callers outside coroutines. clearAll also removes the device id, so the next deviceId() call
 * makes a new one.
 */
package com.obletec.app.data.store

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.obletec.app.data.model.TokenResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import java.security.SecureRandom

internal val Context.authDataStore by preferencesDataStore(name = "auth")

class AuthStore(private val context: Context) {
    private val ds get() = context.authDataStore

    private object Keys {
        val DEVICE_ID = stringPreferencesKey("device_id")
        val ACCESS = stringPreferencesKey("access_token")
        val REFRESH = stringPreferencesKey("refresh_token")
        val USER_ID = stringPreferencesKey("user_id")
    }

    val userId: Flow<String?> = ds.data.map { it[Keys.USER_ID] }
    // Signed-in depends only on whether an access token is stored; the refresh token and user id
    // are not checked.
    val isSignedIn: Flow<Boolean> = ds.data.map { it[Keys.ACCESS] != null }

    // Returns the stored device id, generating and persisting a random hex id on first use.
    suspend fun deviceId(): String = ds.data.first()[Keys.DEVICE_ID] ?: run {
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Each of the 16 bytes becomes two lowercase hex digits, giving a 32-character id.
        val id = bytes.joinToString("") { "%02x".format(it) }
        ds.edit { it[Keys.DEVICE_ID] = id }
        id
    }

    suspend fun accessToken(): String? = ds.data.first()[Keys.ACCESS]
    // Blocks the calling thread until DataStore yields its current snapshot.
    fun accessTokenBlocking(): String? = runBlocking { ds.data.first()[Keys.ACCESS] }
    fun refreshTokenBlocking(): String? = runBlocking { ds.data.first()[Keys.REFRESH] }
    // Unlike deviceId(), returns null when no id is stored instead of generating one.
    fun deviceIdBlocking(): String? = runBlocking { ds.data.first()[Keys.DEVICE_ID] }

    suspend fun saveTokens(t: TokenResponse) = ds.edit {
        it[Keys.ACCESS] = t.accessToken
        it[Keys.REFRESH] = t.refreshToken
        it[Keys.USER_ID] = t.userId
    }

    fun saveTokensBlocking(t: TokenResponse) = runBlocking { saveTokens(t) }

    suspend fun clearAll() = ds.edit { it.clear() }
}
