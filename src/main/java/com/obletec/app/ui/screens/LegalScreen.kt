/*
 * Shows one of two fixed legal texts, privacy policy or terms of use, as a full-screen scrolling
 * page with a back button and a title. The caller picks the text with a string key and owns
 * navigation through the back callback.
 */
package com.obletec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.app.ui.theme.AppTheme

/**
 * Raw string, so its line breaks and bullet characters are shown exactly as written, with no
 * escaping or formatting applied.
 */
private const val PRIVACY = """Ear to Fret is operated by [OPERATING ENTITY].

What we process
• Audio files you upload. They are used only to produce your private tutorial and are deleted automatically after 7 days, together with any separated guitar stem. The derived tutorial (chords, tab, rhythm, tuning) stays until you delete it.
• An anonymous device account identifier created on your device. No name, email or contact details are required.
• Usage metering (song length, processing time) tied to your account, used for quotas and cost monitoring.
• Subscription status from Google Play if you subscribe. We never see your payment details.

What we do not do
• We never share, publish or reuse your audio or tutorials for other users.
• The tuner processes microphone audio entirely on your phone. It is never recorded, stored or uploaded.
• Analytics events are limited to product events (such as "upload started") and never include audio, file names or personal data.

Your rights
• Delete your account and all data at any time from Account → Delete account and all data.
• Contact [OPERATING ENTITY] at [CONTACT EMAIL] for questions or takedown requests."""

/**
 * Rendered the same way as the privacy text, numbered lines included.
 */
private const val TERMS = """Ear to Fret Terms of use

1. Only upload audio you own or have the right to use for personal practice. You confirm this for every upload.
2. Tutorials are generated automatically and may contain errors. They are for your personal practice only.
3. Tutorials are private to you. Sharing features are not provided.
4. Subscriptions are billed through Google Play and renew until cancelled in Google Play. Fair-use limits apply (see Plans).
5. [OPERATING ENTITY] may remove content that infringes third-party rights.
6. The service is provided as is, without warranty, to the extent permitted by law."""

@Composable
fun LegalScreen(doc: String, onBack: () -> Unit) {
    val colors = AppTheme.colors
    // Only the exact, case-sensitive key "privacy" selects the policy; any other value, such as
    // "terms", "" or "Privacy", falls through to the terms.
    val title = if (doc == "privacy") "Privacy policy" else "Terms of use"
    // Uses the same test as the title, so the title and body always stay paired; change both
    // together.
    val body = if (doc == "privacy") PRIVACY else TERMS
    // Scroll comes before padding, so the 20dp padding lies inside the scrolling content and moves
    // with the text.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The button only calls onBack and pops nothing itself; "Back" is the accessibility
            // label.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors.text) }
            Text(title, color = colors.text, style = MaterialTheme.typography.headlineMedium)
        }
        // The top padding separates the body from the header row.
        Text(body, color = colors.text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 12.dp))
    }
}
