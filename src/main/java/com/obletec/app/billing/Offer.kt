package com.obletec.app.billing

/** A subscription offer as shown to the user; [trialPeriod] is null when there is no trial. */
data class Offer(
    val productId: String,
    val basePlanId: String,
    val offerToken: String,
    val title: String,
    val formattedPrice: String,
    val billingPeriod: String,
    val trialPeriod: String?,
)
