package com.obletec.app.analytics

/** Default tracker: records nothing. */
object NoOpAnalytics : AnalyticsTracker {
    override fun track(event: AnalyticsTracker.Event, params: Map<String, String>) = Unit
}
