/*
 * Shows a full-screen explanation of why the tuner needs the microphone, before the system
 * permission prompt. It draws a mic badge, a heading, a note and a fixed list of privacy points,
 * with two buttons pinned to the bottom. The screen holds no state and asks for no permission
 * itself: it only calls onAllow or onNotNow, and the caller decides what happens next.
 */
package com.obletec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obletec.app.ui.theme.AppTheme

/**
 * Each entry becomes one check-marked row, in list order, so adding a string adds a row.
 */
private val PROMISES = listOf(
    "Pitch is measured on your phone — audio is never uploaded.",
    "Nothing from the microphone is ever saved.",
    "Works offline, no account needed."
)

@Composable
fun MicRationaleScreen(onAllow: () -> Unit, onNotNow: () -> Unit) {
    // Colors come from AppTheme, while text styles come from MaterialTheme.typography.
    val c = AppTheme.colors
    Column(
        Modifier
            .fillMaxSize()
            .padding(28.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(60.dp))
        // With a null contentDescription, accessibility services skip the icon, and the heading
        // carries the meaning.
        Icon(
            Icons.Default.Mic,
            contentDescription = null,
            tint = c.primary,
            modifier = Modifier
                .size(56.dp)
                .background(c.primarySoft, RoundedCornerShape(20.dp))
                .padding(12.dp)
        )
        Spacer(Modifier.height(24.dp))
        Text(
            "The tuner needs to\nhear your guitar",
            color = c.text,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge
        )
        Spacer(Modifier.height(12.dp))
        Text(
            "Android will ask for microphone access next. It's only used while the tuner is open.",
            color = c.muted,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
        Spacer(Modifier.height(28.dp))

        PROMISES.forEach {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("✓", color = c.mintText, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.size(12.dp))
                Text(it, color = c.text, style = MaterialTheme.typography.bodyMedium)
            }
        }

        // The weighted spacer takes all leftover height, which pushes the buttons to the bottom.
        // This only works because the Column fills the screen.
        Spacer(Modifier.weight(1f))
        // The click is handed straight to the caller, and the permission request happens outside
        // this screen.
        Button(
            onClick = onAllow,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = c.primary, contentColor = c.onPrimary)
        ) { Text("Allow microphone") }
        TextButton(onClick = onNotNow) {
            Text("Not now", color = c.muted)
        }
    }
}
