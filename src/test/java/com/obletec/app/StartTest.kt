/*
 * Robolectric tests of app start and of token handling. StartTest checks that a fresh start
 * registers one account, lands on the library and switches tabs. It then stores a stale access
 * token, and later stale access and refresh tokens, and checks that a refresh keeps the same user
 * id and leaves a single account on the server. UnreachableServerTest points the app at an address
 * that refuses connections and checks that the error is shown and the Account tab still opens.
 */
package com.obletec.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.obletec.app.data.model.TokenResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val app = AppRule()

    @Test fun opensOnLibraryRegistersAndSwitchesTabs() {
        // This text needs both registration and the first account load to have finished.
        app.waitForText("0 of 3 songs used")   // registered, and the account loaded
        assertEquals(1, app.api.accounts.size)
        app.compose.onNodeWithText("New tutorial").assertExists()
        app.compose.onNodeWithText("Tuner").performClick()
        app.waitForText("hear your guitar")
        app.compose.onNodeWithText("Account").performClick()
        app.waitForText("Free plan")
        app.compose.onNodeWithText("Library").performClick()
        app.waitForText("No tutorials yet")
    }

    @Test fun expiredTokensAreRefreshedElseTheDeviceRegistersAgain() = runBlocking {
        val account = app.account()
        app.waitForText("0 of 3 songs used")
        val store = app.container.authStore
        // The !! fails the test if registration stored no refresh token.
        val refreshToken = store.refreshTokenBlocking()!!
        // Only the access token goes stale here; the valid refresh token lets the app obtain a new
        // one.
        store.saveTokens(TokenResponse("stale", refreshToken, account.userId))
        // The user id must stay the same, and the stale token must be replaced by a new one.
        assertEquals(account.userId, app.container.account.refresh().userId)
        assertNotEquals("stale", store.accessToken())
        // Both tokens unknown: the device registers again and gets its account back.
        store.saveTokens(TokenResponse("stale", "stale", account.userId))
        assertEquals(account.userId, app.container.account.refresh().userId)
        // Registering again must bring back the same account, not create a second one.
        assertEquals(1, app.api.accounts.size)
    }
}

@RunWith(RobolectricTestRunner::class)
class UnreachableServerTest {
    /**
     * The lambda replaces the server address; the rule still starts its ApiStandIn server, but the
     * app never calls it.
     */
    @get:Rule val app = AppRule { "http://127.0.0.1:9/" }

    @Test fun appStaysUsable() {
        // The expected error text shows the connection to this address is refused.
        app.waitFor { app.compose.onAllNodes(androidx.compose.ui.test.hasText("Failed to connect", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Account").performClick()
        app.waitForText("Offline")
    }
}
