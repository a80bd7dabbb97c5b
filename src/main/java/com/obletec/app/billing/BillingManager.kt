/*
 * Drives a Google Play subscription purchase and publishes its progress as a StateFlow of
 * BillingUiState. loadOffers connects, fetches the details of one subscription product, caches
 * them and publishes one Offer per base plan. purchase needs those cached details, so it does
 * nothing until loadOffers has succeeded. Play reports results through onPurchasesUpdated, which
 * sends each completed purchase to the API for verification, stores the returned entitlement and
 * then acknowledges the purchase. restore follows the same verify-and-store path for subscriptions
 * the account already owns, and also runs when Play reports the item as already owned.
 */
package com.obletec.app.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.obletec.app.analytics.AnalyticsTracker
import com.obletec.app.data.AccountRepository
import com.obletec.app.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * User-facing Google Play Billing (subscriptions) flow:
 *   connect -> query [PRODUCT_ID] offers -> launch flow -> verify each purchase with the API
 *   -> refresh entitlement -> acknowledge.
 */
class BillingManager(
    context: Context,
    private val api: ApiClient,
    private val account: AccountRepository,
    private val analytics: AnalyticsTracker,
    private val productId: String = PRODUCT_ID,
) : PurchasesUpdatedListener {

    companion object {
        const val PRODUCT_ID = "obletec_pro"
    }

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later loadOffers or
     * restore calls can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val _state = MutableStateFlow<BillingUiState>(BillingUiState.Idle)
    val state: StateFlow<BillingUiState> = _state

    /**
     * Registering this object as the listener sends every purchase-flow result to
     * onPurchasesUpdated.
     */
    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    /**
     * Set only by a successful loadOffers and replaced on each reload; purchase returns without
     * effect while it is null.
     */
    private var details: ProductDetails? = null

    private suspend fun connect(): Boolean {
        // With automatic reconnection isReady is true before any connection, so the state is read.
        if (client.connectionState == BillingClient.ConnectionState.CONNECTED) return true
        // Suspends until setup finishes and yields true only for an OK response; a disconnect
        // callback does not resume the coroutine.
        return suspendCoroutine { cont ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) =
                    cont.resume(result.responseCode == BillingClient.BillingResponseCode.OK)
                override fun onBillingServiceDisconnected() = Unit
            })
        }
    }

    /** Query the generic subscription product and build the plan offers it exposes. */
    fun loadOffers() {
        scope.launch {
            _state.value = BillingUiState.Loading
            if (!connect()) {
                _state.value = BillingUiState.Error("Google Play Billing is unavailable on this device.")
                return@launch
            }
            val product = QueryProductDetailsParams.newBuilder().setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build()
                )
            ).build()
            // Bridges the async callback into the coroutine, pairing the response with the
            // returned details list.
            val (result, found) = suspendCoroutine<Pair<BillingResult, List<ProductDetails>>> { cont ->
                client.queryProductDetailsAsync(product) { r, res -> cont.resume(r to res.productDetailsList) }
            }
            // A successful response with no matching product is also an error. When the debug
            // message is blank the numeric code is shown instead, e.g. "(3)".
            if (result.responseCode != BillingClient.BillingResponseCode.OK || found.isEmpty()) {
                val reason = result.debugMessage.ifBlank { result.responseCode.toString() }
                _state.value = BillingUiState.Error("Plans could not be loaded from Google Play ($reason).")
                return@launch
            }
            // Only one product id was requested, so the first entry is the product used for every
            // offer and for purchase.
            details = found.first()
            // After mapping, distinctBy keeps only the first offer Play lists for each base plan.
            // A base plan that has both a trial offer and a plain offer therefore appears once.
            val offers = (details?.subscriptionOfferDetails ?: emptyList()).map { offer ->
                val phases = offer.pricingPhases.pricingPhaseList
                // Shows the recurring price rather than an intro price. For phases [free P1W, 1.99
                // P1M, 4.99 P1M] it picks 4.99 P1M and sets the trial to P1W. When every phase is
                // free, the last phase is used.
                val priced = phases.lastOrNull { it.priceAmountMicros > 0 } ?: phases.last()
                val trial = phases.firstOrNull { it.priceAmountMicros == 0L }?.billingPeriod
                Offer(
                    productId = details!!.productId,
                    basePlanId = offer.basePlanId,
                    offerToken = offer.offerToken,
                    title = details!!.title,
                    formattedPrice = priced.formattedPrice,
                    billingPeriod = priced.billingPeriod,
                    trialPeriod = trial
                )
            }.distinctBy { it.basePlanId }
            _state.value = BillingUiState.Ready(offers)
        }
    }

    /** Launch the Google Play purchase sheet for a plan. */
    fun purchase(activity: Activity, offer: Offer) {
        val d = details ?: return
        // Purchasing is set before the sheet opens. A launch that fails turns it into Error;
        // otherwise the final state comes from onPurchasesUpdated.
        analytics.track(AnalyticsTracker.Event.PURCHASE_STARTED, mapOf("base_plan" to offer.basePlanId))
        _state.value = BillingUiState.Purchasing
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(d)
                        .setOfferToken(offer.offerToken)
                        .build()
                )
            ).build()
        val launch = client.launchBillingFlow(activity, params)
        if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
            _state.value = BillingUiState.Error("Could not start purchase (${launch.responseCode}).")
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        when (result.responseCode) {
            // A null list is treated as empty, which leaves the state unchanged.
            BillingClient.BillingResponseCode.OK -> purchases.orEmpty().forEach { handlePurchase(it) }
            // On cancel, the offers are reloaded, so the state passes through Loading back to
            // Ready.
            BillingClient.BillingResponseCode.USER_CANCELED -> loadOffers()
            // restore runs with its no-op callback. The state becomes Purchased only if the
            // restored entitlement is pro.
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
            else -> _state.value = BillingUiState.Error("Purchase failed (${result.responseCode}).")
        }
    }

    private fun handlePurchase(p: Purchase) {
        // Pending purchases are skipped here and leave the state as it is.
        if (p.purchaseState != Purchase.PurchaseState.PURCHASED) return
        scope.launch {
            try {
                // Verifies against the purchase's first product id, falling back to the configured
                // productId when the purchase lists none.
                val ent = api.verifyPurchase(p.purchaseToken, p.products.firstOrNull() ?: productId)
                account.updateEntitlement(ent)
                // Acknowledgement happens only after verification and the entitlement update
                // succeed, so a throw before this point leaves the purchase unacknowledged. The
                // acknowledge result is ignored.
                if (!p.isAcknowledged) {
                    client.acknowledgePurchase(
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.purchaseToken).build()
                    ) { }
                }
                analytics.track(AnalyticsTracker.Event.PURCHASE_COMPLETED, mapOf("plan" to ent.planId))
                _state.value = BillingUiState.Purchased
            } catch (e: Exception) {
                // Catches failures from verification, the entitlement update or analytics, and
                // falls back to a fixed message when the exception has none.
                _state.value = BillingUiState.Error(e.message ?: "Verification failed")
            }
        }
    }

    /** Restore subscriptions already owned by this Google account. */
    fun restore(onDone: (Boolean, String?) -> Unit = { _, _ -> }) {
        scope.launch {
            if (!connect()) {
                onDone(false, "Google Play Billing is unavailable.")
                return@launch
            }
            val purchases = suspendCoroutine<List<Purchase>> { cont ->
                client.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
                ) { _, list -> cont.resume(list) }
            }
            // Only fully purchased subscriptions are restored, and their tokens are sent together
            // in one API call.
            val tokens = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .map { it.purchaseToken }
            if (tokens.isEmpty()) {
                onDone(false, "No active subscription found on this Google account.")
                return@launch
            }
            try {
                val ent = api.restorePurchases(tokens)
                account.updateEntitlement(ent)
                // A non-pro entitlement is still stored but leaves the UI state untouched. onDone
                // then gets false with no message.
                if (ent.isPro) _state.value = BillingUiState.Purchased
                onDone(ent.isPro, null)
            } catch (e: Exception) {
                onDone(false, e.message)
            }
        }
    }
}
