/*
 * Robolectric UI tests of the account screen, each started through AppRule with a fresh ApiStandIn
 * server, cleared stores and a new MainActivity. Tests move through the app by clicking visible
 * text and then check both the screen and the state behind it: the server's account records, the
 * app's stored preferences and the API server setting. They cover device id, plan and usage, theme
 * and glow surviving an activity restart, the legal documents, switching and resetting the API
 * server, and account deletion that is refused on the pro plan but otherwise registers the device
 * anew.
 */
package com.obletec.app

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.obletec.app.data.store.Glow
import com.obletec.app.data.store.ThemeMode
import com.obletec.stubs.ApiStandIn
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * A new rule per test means each test starts with an unregistered device and empty stores.
     */
    @get:Rule val app = AppRule()

    @Test fun showsDevicePlanAndUsage() {
        // finish = false leaves the job unfinished, yet it already counts as one used song in the
        // usage line.
        app.uploadDirect("Song", finish = false)
        app.click("Account")
        // The expected id suffix comes from the app's own account object, read with runBlocking
        // because the call suspends.
        app.waitForText("ID ···· ${runBlocking { app.container.account.deviceIdSuffix() }}")
        app.waitForText("Free plan")
        app.waitForText("1 / 3 songs")   // once the account screen's refresh lands
    }

    @Test fun themeAndGlowAreKeptAfterRestart() {
        app.click("Account")
        app.click("Dark")
        app.click("Mint")
        // Both stored values must be written before the restart, otherwise the recreated activity
        // could read the old ones.
        app.waitFor { runBlocking { app.container.prefs.theme.first() == ThemeMode.DARK && app.container.prefs.glow.first() == Glow.MINT } }
        // recreate rebuilds the activity but keeps the application, so this checks that the screen
        // reads the stored values back.
        app.compose.activityRule.scenario.recreate()
        // The stored settings arrive a frame after the screen shows.
        app.waitFor { app.compose.onAllNodes(hasText("Dark") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // Once Dark shows as selected the stored settings have arrived, so Mint can be asserted
        // without another wait.
        app.compose.onNodeWithText("Mint").assertIsSelected()
    }

    @Test fun legalDocumentsOpenAndGoBack() {
        app.click("Account")
        app.click("Privacy policy")
        app.waitForText("What we process")
        app.back()
        app.click("Terms of use")
        app.waitForText("Only upload audio you own")
        app.back()
        app.waitForText("Free plan")
    }

    @Test fun serverSettingMovesTheAppAndResets() {
        // A second server, stopped in finally so it is shut down even when an assertion fails.
        val other = ApiStandIn().start()
        try {
            app.account()
            app.click("Account")
            app.click("API server: ${app.api.baseUrl}")
            app.compose.onNode(hasSetTextAction()).performTextClearance()
            // The URL is typed without a trailing slash, while the label checked below uses
            // other.baseUrl as is, so any trailing slash there must come back in what the app
            // shows.
            app.compose.onNode(hasSetTextAction()).performTextInput(other.baseUrl.removeSuffix("/"))
            app.click("Save")
            app.waitForText("API server: ${other.baseUrl}")
            // Exactly one account on the new server shows the app registered there after the
            // switch.
            app.waitFor { other.accounts.size == 1 }    // the device registered there
            app.click("API server: ${other.baseUrl}")
            app.click("Reset")
            app.waitForText("API server: default")
            // Reset removes the stored URL entirely, rather than storing the default address.
            assertEquals(null, app.container.prefs.serverUrlBlocking())
        } finally {
            other.stop()
        }
    }

    @Test fun deleteAccountShowsRefusalElseReturnsToLibraryRegisteredAnew() {
        val account = app.account()
        app.uploadDirect("Song", finish = false)
        // With the server account on pro, the first delete must end in the refusal message;
        // setting it back to free lets the second attempt go through.
        account.plan = "pro"
        app.click("Account")
        app.click("Delete account")
        app.click("Delete")
        app.waitForText("Cancel your subscription in Google Play before deleting your account.")
        account.plan = "free"
        app.click("Delete account")
        app.click("Delete")
        app.waitForText("0 of 3 songs used")   // this device registered anew, and the library reloaded
        app.waitForText("No tutorials yet")
        // app.account() waits for exactly one account on the server, so this passes only when the
        // deleted account is gone and the new registration has another userId.
        assertNotEquals(account.userId, app.account().userId)
    }
}
