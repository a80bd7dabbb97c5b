/*
 * Builds the screen where the user picks an audio file, confirms the rights checkbox and uploads
 * it as a new job. A picked Uri goes through JobsRepository.describe into the file state, which
 * fills the file card and the preview bar. The account's entitlement decides how much of the song
 * the bar shows as processed. The Upload button passes file and rights to container.jobs.upload,
 * whose callback drives the progress state. The result leads to onCreated with the job id,
 * onQuotaHit for a "quota_hit" ApiException, or an inline error, and the uploading flag locks the
 * controls meanwhile.
 */
package com.obletec.app.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obletec.app.AppContainer
import com.obletec.app.analytics.AnalyticsTracker
import com.obletec.app.data.JobsRepository
import com.obletec.app.data.PickedFile
import com.obletec.app.data.api.ApiException
import com.obletec.app.ui.components.Card
import com.obletec.app.ui.components.formatTime
import com.obletec.app.ui.theme.AppTheme
import com.obletec.app.ui.theme.mono
import kotlinx.coroutines.launch
import kotlin.math.min

/** Song picker + rights attestation + upload progress. */
@Composable
fun UploadScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onCreated: (jobId: String) -> Unit,
    onQuotaHit: () -> Unit,
) {
    val colors = AppTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // me is the live account state; cachedEntitlement starts as null until its flow emits.
    val me by container.account.me.collectAsState()
    val cachedEntitlement by container.account.entitlement.collectAsState(initial = null)
    // The entitlement carried on me wins, and the cached one is used only while me or its
    // entitlement is null; both can be null, which every use below treats as no song-length cap.
    val entitlement = me?.entitlement ?: cachedEntitlement

    // These are held with remember, so they last across recompositions but not across a
    // configuration change that rebuilds the composition.
    var file by remember { mutableStateOf<PickedFile?>(null) }
    var rights by remember { mutableStateOf(false) }
    var uploading by remember { mutableStateOf(false) }
    var progress by remember { mutableFloatStateOf(0f) }
    var error by remember { mutableStateOf<String?>(null) }

    // A pick that cannot be described clears the selection.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> if (uri != null) scope.launch { file = runCatching { JobsRepository.describe(context.contentResolver, uri) }.getOrNull(); error = null } }

    // Keyed on Unit, so this runs once when the screen enters composition and opens the audio
    // picker at once if nothing is chosen yet.
    LaunchedEffect(Unit) { if (file == null) picker.launch(arrayOf("audio/*")) }

    // Upload needs a described file and the checked box. It stays off while uploading, so a second
    // tap cannot start another upload.
    val canSubmit = file != null && rights && !uploading

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = colors.text) }
            Text("New tutorial", style = MaterialTheme.typography.headlineMedium, color = colors.text)
        }
        Spacer(Modifier.height(12.dp))

        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(44.dp).background(colors.lavenderSoft, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.MusicNote, contentDescription = null, tint = colors.lavender) }
                Spacer(Modifier.size(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        file?.name ?: "No file chosen",
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.text,
                        maxLines = 1,
                    )
                    // Example: sizeBytes 4_200_000 gives "4.2 MB" in decimal megabytes, with the
                    // locale's decimal mark. A null durationMs drops that part, leaving only the
                    // size.
                    file?.let { f ->
                        val duration = f.durationMs?.let { formatTime(it / 1000.0) }
                        val size = "%.1f MB".format(f.sizeBytes / 1_000_000.0)
                        val meta = listOfNotNull(duration, size).joinToString(" · ")
                        Text(meta, style = MaterialTheme.typography.bodySmall, color = colors.muted, fontFamily = mono)
                    }
                }
                // Shown as "Change" once a file exists. It is disabled during an upload so the
                // file cannot change under a running job.
                OutlinedButton(onClick = { picker.launch(arrayOf("audio/*")) }, enabled = !uploading) {
                    Text(if (file == null) "Choose" else "Change")
                }
            }
            // The preview bar and its labels appear only when the picked file reports a duration.
            file?.durationMs?.let { durationMs ->
                Spacer(Modifier.height(14.dp))
                val fullSeconds = durationMs / 1000.0
                // Example: a 185 s song with maxSongSeconds 60 gives visibleSeconds 60. With no
                // cap or no entitlement it stays 185, so the bar is full.
                val visibleSeconds = entitlement?.maxSongSeconds
                    ?.let { min(fullSeconds, it.toDouble()) }
                    ?: fullSeconds
                // The lambda is kept until either value changes. coerceIn holds the ratio in 0 to
                // 1, so 60 / 185 fills about 32% of the bar.
                val processedFraction = remember(visibleSeconds, fullSeconds) {
                    { (visibleSeconds / fullSeconds).toFloat().coerceIn(0f, 1f) }
                }
                LinearProgressIndicator(
                    progress = processedFraction,
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                    color = colors.primary,
                    trackColor = colors.track,
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "0:00",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.muted,
                        fontFamily = mono,
                    )
                    // With a cap the middle label reads "First <visibleSeconds formatted>
                    // processed". Without one it reads "Full length", with " · tester" added only
                    // when the tester flag is true.
                    Text(
                        entitlement?.maxSongSeconds?.let { "First ${formatTime(visibleSeconds)} processed" }
                            ?: "Full length${if (entitlement?.tester == true) " · tester" else ""}",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.muted,
                    )
                    Text(
                        formatTime(fullSeconds),
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.muted,
                        fontFamily = mono,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // The free-plan sentence is added only when a cap exists; orEmpty turns the null case into
        // no prefix.
        Text(
            "${entitlement?.maxSongSeconds?.let { "Free plan processes the first $it seconds. " }.orEmpty()}" +
                "Audio is deleted after 7 days; the tutorial stays.",
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
        )

        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth().background(colors.surface, RoundedCornerShape(16.dp)).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The attestation is disabled while uploading, and its value is the one passed to
            // upload at tap time.
            Checkbox(
                checked = rights,
                onCheckedChange = { rights = it },
                enabled = !uploading,
                colors = CheckboxDefaults.colors(checkedColor = colors.primary, checkmarkColor = colors.onPrimary),
            )
            Text(
                "I own this audio or have the right to use it for personal practice.",
                modifier = Modifier.padding(end = 8.dp),
                color = colors.text,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(20.dp))
        // Shown only during an upload. progress is read as a 0 to 1 fraction, so 0.42 shows
        // "Uploading 42%".
        if (uploading) {
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = colors.primary,
                trackColor = colors.track,
            )
            Spacer(Modifier.height(8.dp))
            Text("Uploading ${(progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall, color = colors.muted)
        }
        // A null error, including an ApiException with no message, shows nothing here.
        error?.let { Text(it, color = colors.danger, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 8.dp)) }

        // The file is captured into f, and uploading is set before the coroutine starts, so the
        // button disables on this same tap.
        Button(
            onClick = {
                val f = file ?: return@Button
                uploading = true; error = null
                container.analytics.track(AnalyticsTracker.Event.UPLOAD_STARTED)
                scope.launch {
                    try {
                        // Each progress report from the upload writes the state that redraws the
                        // bar and percentage. On success uploading stays true, so the controls
                        // remain locked while onCreated gets the job id.
                        val job = container.jobs.upload(context.contentResolver, f, rights) { p -> progress = p }
                        onCreated(job.id)
                    } catch (e: ApiException) {
                        uploading = false
                        // A quota refusal shows no inline error; it logs QUOTA_HIT and hands
                        // control to onQuotaHit.
                        if (e.code == "quota_hit") {
                            container.analytics.track(AnalyticsTracker.Event.QUOTA_HIT)
                            onQuotaHit()
                        } else {
                            // Any other API error shows its message under the progress area and
                            // re-enables the controls.
                            error = e.message
                        }
                    } catch (e: Exception) {
                        uploading = false
                        // Any other failure also unlocks the form, using a fixed text when the
                        // exception has no message.
                        error = e.message ?: "Upload failed"
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = canSubmit,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.primary, contentColor = colors.onPrimary),
        ) { Text("Upload") }
        Spacer(Modifier.height(10.dp))
        Text(
            "Only files from your device. Visible only to you.",
            style = MaterialTheme.typography.bodySmall,
            color = colors.muted,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
    }
}
