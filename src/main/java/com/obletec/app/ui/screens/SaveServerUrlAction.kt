/*
 * Saves the typed server URL and closes the editor, then registers the device and reloads the
 * account; failures from those two steps only set the message.
 */
package com.obletec.app.ui.screens

import androidx.compose.runtime.MutableState
import com.obletec.app.AppContainer

internal class SaveServerUrlAction(
    private val container: AppContainer,
    private val text: MutableState<String>,
    private val editServer: MutableState<Boolean>,
    private val msg: MutableState<String?>
) {
    suspend fun invoke() {
        // Trimmed text gains a trailing slash if it lacks one, so " host/api " becomes
        // "host/api/".
        val u = text.value.trim().let { if (it.endsWith("/")) it else "$it/" }
        container.prefs.setServerUrl(u)
        editServer.value = false
        runCatching { container.account.ensureRegistered(); container.account.refresh() }
            .onFailure { msg.value = it.message }
    }
}
