/*
 * Lists the states a billing flow reports to the UI: idle, loading, offers ready, purchasing,
 * purchased, or an error with a message.
 */
package com.obletec.app.billing

sealed interface BillingUiState {
    data object Idle : BillingUiState
    data object Loading : BillingUiState
    data class Ready(val offers: List<Offer>) : BillingUiState
    data object Purchasing : BillingUiState
    data object Purchased : BillingUiState
    data class Error(val message: String) : BillingUiState
}
