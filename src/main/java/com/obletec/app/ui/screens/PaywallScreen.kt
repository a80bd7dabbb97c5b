/*
 * Renders the scrollable subscription paywall: a header with a quota pill and close button, a
 * fixed Free-vs-Pro feature table, an offers section that switches on the billing state, a restore
 * button and a footer. The billing state and the signed-in account are collected as Compose state,
 * so every change to either flow recomposes the screen. On entry it records a paywall-shown
 * analytics event and asks billing to load offers. Once offers are Ready it preselects one (yearly
 * if present), lists yearly first and starts the purchase for the selection with the host
 * Activity. Restore results are kept in local state and shown under the button.
 */
package com.obletec.app.ui.screens

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.app.AppContainer
import com.obletec.app.analytics.AnalyticsTracker
import com.obletec.app.billing.BillingUiState
import com.obletec.app.billing.Offer
import com.obletec.app.ui.components.Card
import com.obletec.app.ui.components.Pill
import com.obletec.app.ui.theme.AppTheme

/**
 * Subscription paywall with a Free-vs-Pro comparison.
 *
 * [onClose] is triggered automatically when a purchase succeeds.
 */
@Composable
fun PaywallScreen(container: AppContainer, onClose: () -> Unit) {
    val colors = AppTheme.colors
    // The unchecked cast throws if the composition's context is not itself an Activity, such as a
    // wrapped context; the Activity is passed to the purchase call below.
    val activity = LocalContext.current as Activity
    val billingState by container.billing.state.collectAsState()
    val me by container.account.me.collectAsState()
    // Null until the account has loaded; in that case no quota pill is shown.
    val entitlement = me?.entitlement

    // Held with remember, not rememberSaveable, so the choice survives recomposition but resets on
    // configuration change. It stays null until the Ready branch picks a default.
    var selectedOffer by remember { mutableStateOf<Offer?>(null) }
    var restoreMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the event and offer load run once per entry into composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        container.analytics.track(AnalyticsTracker.Event.PAYWALL_SHOWN)
        container.billing.loadOffers()
    }
    // Keyed on billingState, so the effect restarts on every state change and reacts only when
    // that change is to Purchased.
    LaunchedEffect(billingState) {
        if (billingState is BillingUiState.Purchased) onClose()
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Comparing with false sends a null entitlement to the else branch. With 2 songs used
            // and a quota of 3 the pill reads "2 of 3 free songs used".
            if (entitlement?.isPro == false) {
                Pill(
                    "${entitlement.songsUsedThisMonth} of ${entitlement.monthlySongQuota} free songs used",
                    bg = colors.amberSoft,
                    fg = colors.amberText,
                )
            } else {
                // Placeholder that keeps the close button at the end; with SpaceBetween and a
                // single child, the button would sit at the start.
                Spacer(Modifier)
            }
            IconButton(onClick = onClose) {
                Icon(Icons.Filled.Close, contentDescription = "Close", tint = colors.text)
            }
        }

        Text("Learn the whole song",
            style = MaterialTheme.typography.headlineLarge, color = colors.text)
        Text("Full tab, rhythm and picking hand for every track.",
            style = MaterialTheme.typography.bodyLarge, color = colors.muted)

        Spacer(Modifier.height(16.dp))

        // Comparison table
        Card {
            Row(Modifier.fillMaxWidth()) {
                // The weights 1.6, 0.7 and 0.7 repeat those of each row below, so the Free and Pro
                // headers line up with their columns; the label column takes 1.6 of 3.0, about 53%
                // of the width.
                Spacer(Modifier.weight(1.6f))
                Text("Free", Modifier.weight(0.7f),
                    style = MaterialTheme.typography.labelLarge, color = colors.muted)
                Text("Pro", Modifier.weight(0.7f),
                    style = MaterialTheme.typography.labelLarge, color = colors.primaryText)
            }
            // Static rows, independent of the loaded offers and of the user's entitlement; each
            // Triple is destructured into label, Free value and Pro value.
            listOf(
                Triple("Songs per month", "3", "100 fair use"),
                Triple("Song length", "First 60 s", "Full"),
                Triple("Chords & timing", "✓", "✓"),
                Triple("Full tablature", "–", "✓"),
                Triple("Strum & picking patterns", "–", "✓"),
                Triple("Picking-hand fingers", "–", "✓"),
                Triple("Guitar stem toggle", "–", "✓"),
                Triple("Slowed A–B loop", "✓", "✓"),
                Triple("Tuner presets", "Standard, Drop D", "All + custom"),
                Triple("Song tuning detection", "✓", "✓"),
                Triple("Export PDF / Guitar Pro", "–", "✓"),
            ).forEach { (label, free, pro) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top) {
                    Text(label, Modifier.weight(1.6f),
                        style = MaterialTheme.typography.bodyMedium, color = colors.text)
                    Text(free, Modifier.weight(0.7f),
                        style = MaterialTheme.typography.bodySmall, color = colors.muted)
                    Text(pro, Modifier.weight(0.7f),
                        style = MaterialTheme.typography.bodySmall, color = colors.text,
                        fontWeight = FontWeight.SemiBold)
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // ── Offers ──
        when (val state = billingState) {
            is BillingUiState.Loading, BillingUiState.Idle ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                    CircularProgressIndicator(color = colors.primary)
                }

            is BillingUiState.Error ->
                Text(state.message, color = colors.danger,
                    style = MaterialTheme.typography.bodyMedium)

            is BillingUiState.Purchasing ->
                Text("Completing purchase…", color = colors.muted)

            is BillingUiState.Purchased ->
                Text("You're Pro.", color = colors.mintText)

            is BillingUiState.Ready -> {
                // This assigns state during composition, which triggers one more recomposition;
                // the null check stops it from repeating or overriding a user's tap. With offers
                // P1M and P1Y the yearly one is chosen; with only P1M that one is; with an empty
                // list it stays null and Continue is disabled.
                if (selectedOffer == null) {
                    selectedOffer = state.offers.firstOrNull { it.billingPeriod == "P1Y" }
                        ?: state.offers.firstOrNull()
                }
                // sortedBy is stable, so yearly offers come first and all other offers keep their
                // original order.
                state.offers
                    .sortedBy { if (it.billingPeriod == "P1Y") 0 else 1 }
                    .forEach { offer ->
                        val isYearly = offer.billingPeriod == "P1Y"
                        // Compared with ==, so selection relies on Offer's equality; the border
                        // colour follows the selection.
                        val isSelected = selectedOffer == offer
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .background(colors.surface, RoundedCornerShape(18.dp))
                                .border(2.dp,
                                    if (isSelected) colors.primary else colors.border,
                                    RoundedCornerShape(18.dp))
                                .clickable { selectedOffer = offer }
                                .padding(16.dp),
                        ) {
                            Row(Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top) {
                                Text("Pro · ${if (isYearly) "Yearly" else "Monthly"}",
                                    style = MaterialTheme.typography.titleMedium, color = colors.text)
                                // Any period other than "P1Y" is labelled Monthly with "/mo",
                                // whatever its actual period.
                                Text(offer.formattedPrice + if (isYearly) "/yr" else "/mo",
                                    style = MaterialTheme.typography.titleMedium,
                                    fontWeight = FontWeight.Bold, color = colors.text)
                            }
                            // The trial period is shown as the raw string carried by the offer.
                            Text(
                                if (offer.trialPeriod != null)
                                    "Free trial ${offer.trialPeriod}, then renews"
                                else "Cancel anytime",
                                style = MaterialTheme.typography.bodySmall, color = colors.muted,
                            )
                        }
                    }

                Text("Prices load from Google Play in your currency.",
                    style = MaterialTheme.typography.bodySmall, color = colors.muted,
                    modifier = Modifier.padding(top = 4.dp))

                Spacer(Modifier.height(12.dp))
                // The let repeats the enabled check inside the click handler, so purchase is never
                // called with a null offer.
                Button(
                    onClick = { selectedOffer?.let { container.billing.purchase(activity, it) } },
                    enabled = selectedOffer != null,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colors.primary, contentColor = colors.onPrimary,
                    ),
                ) { Text("Continue") }
            }
        }

        // Restore stays available in every billing state. The callback writes restoreMessage,
        // which recomposes the text below; a failure with no message falls back to "Nothing to
        // restore.".
        TextButton(
            onClick = {
                container.billing.restore { ok, msg ->
                    restoreMessage = if (ok) "Purchases restored." else (msg ?: "Nothing to restore.")
                }
            },
            modifier = Modifier.align(Alignment.CenterHorizontally),
        ) { Text("Restore purchases", color = colors.primaryText) }

        // The message stays on screen until the next restore result replaces it.
        restoreMessage?.let {
            Text(it, Modifier.align(Alignment.CenterHorizontally),
                style = MaterialTheme.typography.bodySmall, color = colors.muted)
        }

        // Static footer text, shown whatever the billing state.
        Text("Renews until cancelled in Google Play · 100 songs/month fair use",
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall, color = colors.muted)
    }
}
