package com.obletec.app.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.app.AppContainer
import com.obletec.app.data.model.Job
import com.obletec.app.ui.components.Card
import com.obletec.app.ui.components.Pill
import com.obletec.app.ui.theme.AppTheme
import com.obletec.app.ui.theme.mono
import kotlinx.coroutines.launch

/** The user's tutorials, newest first; the app's start destination. */
@Composable
fun LibraryScreen(
    container: AppContainer,
    onUpload: () -> Unit,
    onJob: (Job) -> Unit,
    onPaywall: () -> Unit,
) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    val jobs by container.jobs.jobs.collectAsState()
    val me by container.account.me.collectAsState()
    val cachedEntitlement by container.account.entitlement.collectAsState(initial = null)
    val entitlement = me?.entitlement ?: cachedEntitlement
    var loaded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var deleting by remember { mutableStateOf<Job?>(null) }

    // Reloads once the account is there, so a first launch lists after registration.
    LaunchedEffect(me?.userId) {
        runCatching { container.jobs.refresh() }
            .onSuccess { error = null }
            .onFailure { error = it.message ?: "Could not load your library" }
        loaded = true
    }

    Column(Modifier.fillMaxSize().padding(start = 20.dp, top = 16.dp, end = 20.dp)) {
        Text("Library", color = colors.text, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(12.dp))
        Button(
            onClick = onUpload,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.onPrimary),
        ) {
            Icon(Icons.Filled.Add, contentDescription = null)
            Text("New tutorial")
        }
        if (entitlement != null && !entitlement.isPro) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = onPaywall).padding(vertical = 10.dp),
                Arrangement.SpaceBetween,
                Alignment.CenterVertically,
            ) {
                Text("${entitlement.songsUsedThisMonth} of ${entitlement.monthlySongQuota} songs used", color = colors.muted, fontFamily = mono)
                Text("Go Pro ›", color = colors.primaryText)
            }
        }
        error?.let { Text(it, color = colors.danger, style = MaterialTheme.typography.bodyMedium) }
        if (loaded && error == null && jobs.isEmpty()) {
            Text("No tutorials yet. Upload a song to start.", color = colors.muted, modifier = Modifier.padding(top = 16.dp))
        }
        LazyColumn(
            contentPadding = PaddingValues(top = 8.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(
                count = jobs.size,
                key = ItemKeyLambda({ it.id }, jobs),
                contentType = ItemContentTypeLambda(NoContentType, jobs),
            ) { index ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) { LibraryItem(index, jobs, onJob) }
                    IconButton(onClick = { deleting = jobs[index] }) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete ${jobs[index].title}", tint = colors.muted)
                    }
                }
            }
        }
    }

    deleting?.let { job ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            confirmButton = {
                Button(
                    onClick = {
                        deleting = null
                        scope.launch {
                            runCatching { container.jobs.delete(job.id) }.onFailure { error = it.message }
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.danger),
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { deleting = null }) { Text("Cancel") } },
            title = { Text("Delete \"${job.title}\"?") },
            text = { Text("The tutorial and its audio are removed.") },
        )
    }
}

/** One tutorial: its title, state and, once analysed, its summary. */
@Composable
internal fun JobRow(job: Job, onClick: () -> Unit) {
    val colors = AppTheme.colors
    Card(Modifier.clickable(onClick = onClick)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(job.title, color = colors.text, style = MaterialTheme.typography.titleMedium, maxLines = 1, modifier = Modifier.weight(1f))
            when {
                job.isDone -> Pill("Ready", colors.mintSoft, colors.mintText)
                job.isFailed -> Pill("Failed", colors.danger.copy(alpha = 0.12f), colors.danger)
                job.status == "queued" -> Pill("Queued", colors.amberSoft, colors.amberText)
                else -> Pill("Processing ${job.progress}%", colors.lavenderSoft, colors.lavender)
            }
        }
        job.summary?.let { s ->
            val parts = listOfNotNull(
                s.tempoBpm?.let { "${it.toInt()} BPM" },
                s.style,
                s.tuningPresetId,
                s.capo?.takeIf { it > 0 }?.let { "capo $it" },
            )
            if (parts.isNotEmpty()) {
                Text(parts.joinToString(" · "), color = colors.muted, fontFamily = mono, style = MaterialTheme.typography.bodySmall)
            }
        }
        if (job.isFailed) job.error?.let { Text(it, color = colors.muted, style = MaterialTheme.typography.bodySmall) }
    }
}
