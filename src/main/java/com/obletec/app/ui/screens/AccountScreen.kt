/*
 * Builds the account settings screen as one scrolling column: device and plan card, appearance
 * pickers, links, an inline API server editor, and account deletion behind a confirmation dialog.
 * Account, entitlement and preference flows from the container are collected into Compose state,
 * so the screen recomposes whenever any of them emits. Each write goes through an action object
 * launched in the screen's coroutine scope. Some of these actions get the screen's MutableState
 * holders rather than plain values. A one-shot effect loads the device ID suffix and refreshes the
 * account when the screen first enters composition, and navigation away is left to the three
 * callbacks.
 */
package com.obletec.app.ui.screens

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obletec.app.AppContainer
import com.obletec.app.data.store.Glow
import com.obletec.app.data.store.ThemeMode
import com.obletec.app.ui.components.Card
import com.obletec.app.ui.components.Pill
import com.obletec.app.ui.components.Segmented
import com.obletec.app.ui.components.SectionLabel
import com.obletec.app.ui.theme.AppTheme
import com.obletec.app.ui.theme.mono

import kotlinx.coroutines.launch

/**
 * onLegal receives the key "privacy" or "terms". onDeleted is handed to DeleteAccountAction rather
 * than called here.
 */
@Composable
fun AccountScreen(
    container: AppContainer,
    onPaywall: () -> Unit,
    onLegal: (String) -> Unit,
    onDeleted: () -> Unit,
) {
    val colors = AppTheme.colors
    val scope = rememberCoroutineScope()
    // collectAsState() without an initial value needs a StateFlow, so me has a current value from
    // the first frame.
    val me by container.account.me.collectAsState()
    // This is null until the flow first emits. With me also null, the plan card shows the offline
    // text.
    val cachedEntitlement by container.account.entitlement.collectAsState(initial = null)
    // Prefer the entitlement from the loaded account, fall back to the cached one
    val entitlement = me?.entitlement ?: cachedEntitlement
    // Until prefs emit, these initial values drive the segment selection, so System and Coral can
    // show briefly even when something else is stored.
    val theme by container.prefs.theme.collectAsState(initial = ThemeMode.SYSTEM)
    val glow by container.prefs.glow.collectAsState(initial = Glow.CORAL)
    // These placeholder dots stay until deviceIdSuffix returns.
    var suffix by remember { mutableStateOf("····") }
    var confirmDelete by remember { mutableStateOf(false) }
    // info is read through a delegate. The message, editor and server-text holders are kept as
    // MutableState objects so they can be passed into the actions below.
    var info by remember { mutableStateOf<String?>(null) }
    val showServerEditor = remember { mutableStateOf(false) }
    val serverUrl by container.prefs.serverUrl.collectAsState(initial = null)
    val serverText = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }

    // With the Unit key, this runs once per entry into composition. The suffix is loaded before
    // the refresh starts. runCatching discards refresh errors, so a failed refresh leaves whatever
    // entitlement was already shown.
    LaunchedEffect(Unit) {
        suffix = container.account.deviceIdSuffix()
        runCatching { container.account.refresh() }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 100.dp)) {
        Text("Account", color = colors.text, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(12.dp))

        Card {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column {
                    Text("This device", color = colors.text, style = MaterialTheme.typography.titleMedium)
                    Text("ID ···· $suffix", color = colors.muted, fontFamily = mono, style = MaterialTheme.typography.bodySmall)
                }
                // The tester pill needs a non-null entitlement whose tester flag is set.
                if (entitlement != null && entitlement.tester) Pill("TESTER", colors.mintSoft, colors.mintText)
            }
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = colors.border)
            Spacer(Modifier.height(12.dp))
            if (entitlement != null) {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                    // Only the first character is uppercased, so a planId of "pro" shows as "Pro
                    // plan".
                    Text("${entitlement.planId.replaceFirstChar { it.uppercase() }} plan", color = colors.text, style = MaterialTheme.typography.titleMedium)
                    Text("${entitlement.songsUsedThisMonth} / ${entitlement.monthlySongQuota} songs", color = colors.muted, fontFamily = mono)
                }
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { (entitlement.songsUsedThisMonth.toFloat() / entitlement.monthlySongQuota).coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth().height(6.dp),
                    color = colors.primary,
                    trackColor = colors.track,
                )
                Spacer(Modifier.height(6.dp))
                // take(10) keeps at most the first ten characters of quotaResetsAt, and a shorter
                // string is shown whole. "billing off" wins over any status. A status of exactly
                // "active" adds nothing.
                Text(
                    "Resets ${entitlement.quotaResetsAt.take(10)}" +
                        if (!entitlement.billingEnabled) " · billing off during testing"
                        else if (entitlement.status != "active") " · ${entitlement.status}" else "",
                    color = colors.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // This text shows whenever both the account entitlement and the cached one are
                // null.
                Text("Offline — showing cached plan when available.", color = colors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(16.dp))

        SectionLabel("Appearance")
        Spacer(Modifier.height(8.dp))
        // Segment labels are matched to ThemeMode by position, through ordinal on read and
        // entries[i] on write (SetThemeAction), so this list must stay in the enum's declaration order and be the
        // same length.
        Segmented(
            options = listOf("System", "Light", "Dark"),
            selected = theme.ordinal,
            onSelect = { i -> scope.launch { SetThemeAction(container, i).invoke() } },
        )
        Spacer(Modifier.height(10.dp))
        Text("Glow", color = colors.muted, style = MaterialTheme.typography.labelMedium)
        Spacer(Modifier.height(6.dp))
        // Glow uses the same position-to-ordinal matching as the theme picker, with four labels
        // for the Glow entries.
        Segmented(
            options = listOf("Coral", "Lavender", "Mint", "Off"),
            selected = glow.ordinal,
            onSelect = { i -> scope.launch { SetGlowAction(container, i).invoke() } },
        )

        Spacer(Modifier.height(16.dp))
        Card {
            RowItem("Plans & subscription") { onPaywall() }
            HorizontalDivider(color = colors.border)
            RowItem("Restore purchases") {
                // Inside this callback, message is the callback's own parameter and shadows the
                // screen's message holder. A failure with a null message shows "Nothing to
                // restore."
                container.billing.restore { ok, message ->
                    info = if (ok) "Purchases restored." else message ?: "Nothing to restore."
                }
            }
            HorizontalDivider(color = colors.border)
            RowItem("Privacy policy") { onLegal("privacy") }
            HorizontalDivider(color = colors.border)
            RowItem("Terms of use") { onLegal("terms") }
            HorizontalDivider(color = colors.border)
            // Opening the editor prefills it with the stored URL, or with an empty field when the
            // default server is in use.
            RowItem("API server: ${serverUrl ?: "default"}") { serverText.value = serverUrl.orEmpty(); showServerEditor.value = true }
        }
        if (showServerEditor.value) {
            Card(Modifier.padding(top = 8.dp)) {
                OutlinedTextField(
                    value = serverText.value,
                    onValueChange = { serverText.value = it },
                    label = { Text("Server URL") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.CenterVertically) {
                    // The editor is hidden only after ClearServerUrlAction.invoke has returned
                    // inside the coroutine.
                    TextButton(onClick = { scope.launch { ClearServerUrlAction(container).invoke(); showServerEditor.value = false } }) { Text("Reset") }
                    // Save does not close the editor here. It passes the text, visibility and
                    // message holders to SaveServerUrlAction instead.
                    Button(onClick = { scope.launch { SaveServerUrlAction(container, serverText, showServerEditor, message).invoke() } }) { Text("Save") }
                }
            }
        }
        // message is drawn in the danger colour and info in muted. In this screen, info is set
        // only by the restore callback.
        message.value?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = colors.danger, style = MaterialTheme.typography.bodySmall) }
        info?.let { Text(it, modifier = Modifier.padding(top = 8.dp), color = colors.muted, style = MaterialTheme.typography.bodySmall) }

        Spacer(Modifier.height(16.dp))
        Text(
            "Audio and stems are deleted after 7 days. Tutorials stay until you delete them. " +
                "Tuner audio never leaves this phone.",
            color = colors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))
        // This button only raises the confirmation flag, and the deletion itself starts from the
        // dialog.
        Button(
            onClick = { confirmDelete = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = colors.danger.copy(alpha = 0.12f), contentColor = colors.danger),
        ) { Text("Delete account") }
    }

    // The dialog is closed before the coroutine starts. onDeleted runs only after deleteAccount
    // returns without throwing; a refusal shows its message.
    if (confirmDelete) {
        // A tap outside the dialog and Cancel both clear the flag and nothing else.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmDelete = false
                        scope.launch { DeleteAccountAction(container, onDeleted, message).invoke() }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = colors.danger),
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete account?") },
            text = { Text("This can't be undone.") },
        )
    }
}

/**
 * The whole padded row is the click target, with the title at the start and a chevron pushed to
 * the end by SpaceBetween.
 */
@Composable
private fun RowItem(title: String, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        Arrangement.SpaceBetween,
        Alignment.Top,
    ) { Text(title, color = AppTheme.colors.text, style = MaterialTheme.typography.bodyLarge); Text("›", color = AppTheme.colors.muted) }
}
