/*
 * Robolectric tests of the paywall and of purchases. Under Robolectric the paywall and the restore
 * action report that Google Play Billing is unavailable, so purchase results are fed straight into
 * the app's billing listener, onPurchasesUpdated, as Play would send them. Server-side
 * verification goes through the ApiStandIn purchaseVerifier, which refuses until a test replaces
 * it, so the tests can check that only a verified purchase makes the plan pro, both on the server
 * and in the app's cached account.
 */
package com.obletec.app

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
    @get:Rule val app = AppRule()

    private fun openPaywall(fromAccount: Boolean = false) {
        if (!fromAccount) app.click("Account")
        app.click("Plans & subscription")
        // Waiting for this line also proves the paywall has finished opening.
        app.waitForText("Google Play Billing is unavailable on this device.")
    }

    /**
     * Builds a Purchase from the JSON that Play sends; the token "t" and product obletec_pro are
     * what the verifier checks later.
     */
    private fun purchase(state: Int) = Purchase(
        """{"productIds":["obletec_pro"],"purchaseState":$state,"purchaseToken":"t","acknowledged":false}""", "sig")

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    @Test fun plansShowTheTableAndUnavailableBillingAndClose() {
        openPaywall()
        app.compose.onNodeWithText("Songs per month").assertExists()
        app.compose.onNodeWithText("Standard, Drop D").assertExists()
        app.clickIcon("Close")
        app.waitForText("Free plan")
    }

    @Test fun restoreReportsUnavailableBilling() {
        app.click("Account")
        app.click("Restore purchases")
        app.waitForText("Google Play Billing is unavailable.")
        openPaywall(fromAccount = true)
        app.click("Restore purchases")
        app.waitForText("Google Play Billing is unavailable.")
    }

    @Test fun onlyAVerifiedPurchaseMakesTheAccountPro() {
        val account = app.account()
        openPaywall()
        val billing = app.container.billing
        // A pending purchase must not change the plan, and no message is waited for after it.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase(4)))   // pending
        billing.onPurchasesUpdated(result(BillingResponseCode.ERROR), null)
        // The number shown is the response code: BillingResponseCode.ERROR is 6.
        app.waitForText("Purchase failed (6).")
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase(0)))   // refused by default
        app.waitForText("Google Play could not verify this purchase.")
        app.compose.onNodeWithText("Songs per month").assertExists()   // the paywall stays open
        assertEquals("free", account.plan)
        // Both the server account and the app's cached entitlement must still be free after the
        // refusal.
        assertEquals("free", app.container.account.me.value?.entitlement?.planId)
        // The verifier now accepts only this token for this product, so the same purchase passes
        // the second time.
        app.api.purchaseVerifier = { token, product -> token == "t" && product == "obletec_pro" }
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase(0)))
        app.waitForText("Pro plan")
        assertEquals("pro", account.plan)
    }
}
