package com.obletec.app.ui.screens

import androidx.compose.runtime.MutableState
import com.obletec.app.AppContainer

internal class DeleteAccountAction(
    private val container: AppContainer,
    private val onDeleted: () -> Unit,
    private val msg: MutableState<String?>
) {
    suspend fun invoke() {
        // onDeleted runs only if deleteAccount returns normally; otherwise msg gets the error's
        // message.
        runCatching { container.account.deleteAccount() }
            .onSuccess { onDeleted() }
            .onFailure { msg.value = it.message }
    }
}
