/*
 * Builds the app's shared dependencies once and hands the same store, client and tracker instances
 * to every repository and to billing. Order matters: authStore and prefs are initialized before
 * the API client, which receives authStore directly. The client's base URL comes from a lambda
 * that reads the saved server URL whenever it is called, and falls back to
 * BuildConfig.API_BASE_URL when that is null.
 */
package com.obletec.app

import android.content.Context
import com.obletec.app.analytics.AnalyticsTracker
import com.obletec.app.analytics.NoOpAnalytics
import com.obletec.app.billing.BillingManager
import com.obletec.app.data.AccountRepository
import com.obletec.app.data.JobsRepository
import com.obletec.app.data.TuningsRepository
import com.obletec.app.data.api.ApiClient
import com.obletec.app.data.store.AuthStore
import com.obletec.app.data.store.PrefsStore

/**
 * One instance per application, built in ObleTecApp.onCreate and shared by every screen.
 */
class AppContainer(val context: Context) {
    companion object {
        /** When set before the container is built, used instead of [NoOpAnalytics]. */
        @Volatile
        var analyticsOverride: AnalyticsTracker? = null
    }

    val authStore = AuthStore(context)
    val prefs = PrefsStore(context)

    val api = ApiClient(
        baseUrlProvider = { prefs.serverUrlBlocking() ?: BuildConfig.API_BASE_URL },
        authStore = authStore,
        logging = false,
    )

    /**
     * analyticsOverride is read only here, while the container is being built, so setting it
     * afterwards does not change this container's tracker.
     */
    val analytics: AnalyticsTracker = analyticsOverride ?: NoOpAnalytics

    val tunings = TuningsRepository(context, prefs)
    val account = AccountRepository(api, authStore, prefs, analytics)
    val jobs = JobsRepository(api, prefs)

    val billing = BillingManager(context, api, account, analytics)
}
