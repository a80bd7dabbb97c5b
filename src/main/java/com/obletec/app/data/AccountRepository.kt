package com.obletec.app.data

import com.obletec.app.analytics.AnalyticsTracker
import com.obletec.app.data.api.ApiClient
import com.obletec.app.data.model.Entitlement
import com.obletec.app.data.model.Me
import com.obletec.app.data.store.AuthStore
import com.obletec.app.data.store.PrefsStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/**
 * Owns the current identity (`me`), the entitlement cache, and the
 * device-id ↔ tokens handoff.
 */
class AccountRepository(
    private val api: ApiClient,
    private val authStore: AuthStore,
    private val prefs: PrefsStore,
    private val analytics: AnalyticsTracker,
) {
    /** Live entitlement stream from the prefs store. */
    val entitlement: Flow<Entitlement?> = prefs.entitlement

    private val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me

    /**
     * Registers the device with the server and persists the tokens.
     * Does nothing and returns false when already signed in; otherwise
     * returns whether a new account was created.
     */
    suspend fun ensureRegistered(): Boolean {
        if (authStore.isSignedIn.first()) return false
        val res = api.registerDevice(authStore.deviceId())
        // Tokens are saved whether or not the account was newly created.
        authStore.saveTokens(res)
        if (res.created) analytics.track(AnalyticsTracker.Event.SIGN_UP, mapOf("provider" to "device"))
        return res.created
    }

    suspend fun refresh(): Me {
        val m = api.me()
        _me.value = m
        // Mirrors the fetched entitlement into prefs so collectors of entitlement see the same
        // value as me.
        prefs.saveEntitlement(m.entitlement)
        return m
    }

    suspend fun updateEntitlement(e: Entitlement) {
        prefs.saveEntitlement(e)
        // When me has not been loaded yet it stays null; the entitlement is still persisted to
        // prefs.
        _me.value = _me.value?.copy(entitlement = e)
    }

    /** Last four characters of the device id, upper-cased. */
    suspend fun deviceIdSuffix(): String = authStore.deviceId().takeLast(4).uppercase()

    /** Wipes the account server-side, then local tokens and account data. */
    suspend fun deleteAccount() {
        // The server call runs first, so if it throws, local tokens and account data are kept and
        // the device stays signed in.
        api.deleteAccount()
        authStore.clearAll()
        prefs.clearAccountData()
        _me.value = null
    }
}
