/*
 * Shows the progress of one processing job. A coroutine keyed on jobId polls container.jobs.job
 * every two seconds and writes each result into remembered state. The layout below reads that
 * state to draw a percentage ring, a time estimate or failure text, and a checklist of stages.
 * Polling ends when the job is done, after calling onDone, or when it has failed. Fetch errors are
 * shown, but they do not stop polling.
 */
package com.obletec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obletec.app.AppContainer
import com.obletec.app.data.model.Job
import com.obletec.app.ui.components.Card
import com.obletec.app.ui.theme.AppTheme
import com.obletec.app.ui.theme.mono
import kotlinx.coroutines.delay

/**
 * Ordered stage keys and their display labels. The order matters because every stage listed before
 * the job's current stage key is drawn as completed. Keys must equal job.stage exactly.
 */
private val STAGES = listOf(
    "downloading" to "Fetching your upload",
    "decoding" to "Decoding audio",
    "analysing" to "Listening for solo guitar",
    "separating" to "Separating the guitar",
    "transcribing" to "Transcribing notes",
    "tempo" to "Finding the beat",
    "tuning" to "Detecting tuning and capo",
    "fingering" to "Mapping the tab",
    "style" to "Reading the rhythm",
    "chords" to "Naming chords",
    "finishing" to "Finishing up",
)

@Composable
fun ProcessingScreen(
    container: AppContainer,
    jobId: String,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val colors = AppTheme.colors
    // Holds the last successfully fetched job. It stays null until the first fetch succeeds, so
    // every read below falls back to a default.
    var job by remember { mutableStateOf<Job?>(null) }
    // Message of the most recent failed fetch. The next successful fetch clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // Poll the job every 2s until it finishes or fails.
    LaunchedEffect(jobId) {
        while (true) {
            // A failed fetch keeps the previous job value, so the done and failed checks below act
            // on the last good data. If no fetch has succeeded yet, job is null and the loop keeps
            // polling.
            runCatching { container.jobs.job(jobId) }
                .onSuccess { job = it; error = null }
                .onFailure { error = it.message }
            val current = job
            if (current?.isDone == true) {
                // onDone is called from the effect as soon as the job is seen done. This happens
                // on top of the "Open it" button further down.
                onDone(); return@LaunchedEffect
            }
            // A failed job stops polling without calling any callback, so the screen stays put to
            // show the failure text.
            if (current?.isFailed == true) return@LaunchedEffect
            delay(2000)
        }
    }

    val title = job?.title ?: "Processing"
    // Treated as a percentage from 0 to 100. It is 0 until a job arrives.
    val progress = job?.progress ?: 0

    Column(
        Modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = colors.text)
            }
            Text(title, style = MaterialTheme.typography.headlineMedium, color = colors.text, maxLines = 1)
        }
        Spacer(Modifier.height(24.dp))

        Box(
            Modifier.size(160.dp).align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.Center,
        ) {
            // Dividing by 100f gives the fraction from 0 to 1 that the indicator draws, so 40
            // fills 0.4 of the ring.
            CircularProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxSize(),
                color = colors.primary,
                strokeWidth = 10.dp,
                trackColor = colors.track,
            )
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$progress%", style = MaterialTheme.typography.displayLarge, color = colors.text, fontFamily = mono)
            }
        }
        Spacer(Modifier.height(16.dp))
        if (job?.isFailed == true) {
            Text("Processing failed", style = MaterialTheme.typography.titleMedium, color = colors.danger,
                modifier = Modifier.align(Alignment.CenterHorizontally))
            // Shows an empty line when the failed job carries no error text.
            Text(job?.error ?: "", style = MaterialTheme.typography.bodySmall, color = colors.muted,
                modifier = Modifier.align(Alignment.CenterHorizontally))
        } else {
            // Assumes 1.2 seconds per remaining percent. At 0 this gives 120 / 60 = 2 min. At 40
            // it gives 72 / 60 = 1.2, which truncates to 1. At 99 it gives 0.02, which truncates
            // to 0 and is raised to 1, so the estimate never reads 0 min.
            Text("about ${((100 - progress) * 1.2 / 60).toInt().coerceAtLeast(1)} min left",
                style = MaterialTheme.typography.bodyMedium, color = colors.muted,
                modifier = Modifier.align(Alignment.CenterHorizontally))
            Text("You can leave — we'll show it in your library when it's ready.",
                style = MaterialTheme.typography.bodySmall, color = colors.muted,
                modifier = Modifier.align(Alignment.CenterHorizontally))
        }
        // The fetch error is shown whatever state the job is in, below the failure or estimate
        // text.
        error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = colors.danger,
            modifier = Modifier.align(Alignment.CenterHorizontally)) }

        Spacer(Modifier.height(24.dp))
        Card {
            // Position of job.stage in STAGES, or STAGES.size once the job is done, so all rows
            // are ticked and none is highlighted. For example, stage "tempo" gives 5: rows 0 to 4
            // are ticked and row 5 is highlighted. A null or unknown stage gives -1, so no row is
            // done or active.
            val activeIdx = STAGES.indexOfFirst { it.first == job?.stage }.let { if (job?.isDone == true) STAGES.size else it }
            STAGES.forEachIndexed { idx, (_, label) ->
                val done = idx < activeIdx; val active = idx == activeIdx
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier.size(22.dp).background(
                            when { done -> colors.mint; active -> colors.primary; else -> colors.surfaceAlt },
                            CircleShape,
                        ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Completed rows show a tick. Other rows show their 1-based step number.
                        Text(if (done) "✓" else "${idx + 1}", style = MaterialTheme.typography.labelSmall,
                            color = when { done -> colors.onMint; active -> colors.onPrimary; else -> colors.muted },
                            fontWeight = FontWeight.Bold)
                    }
                    Spacer(Modifier.size(12.dp))
                    Text(label, style = MaterialTheme.typography.bodyMedium,
                        color = if (active) colors.text else colors.muted,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
                }
            }
        }
        // Takes up the leftover height, which pins the button row to the bottom of the screen.
        Spacer(Modifier.weight(1f))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f)) { Text("Back to library") }
            // Appears only once a fetched job reports done. That is the same poll in which the
            // effect has already called onDone.
            if (job?.isDone == true) {
                Button(onClick = onDone, modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.onPrimary)) { Text("Open it") }
            }
        }
    }
}
