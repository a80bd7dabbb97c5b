package com.obletec.app.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import com.obletec.app.AppContainer

internal class DeleteAccountAction(
    private val container: AppContainer,
    private val onDeleted: () -> Unit,
    private val msg: MutableState<String?>
) {
    suspend fun invoke() {
        // onDeleted runs only if deleteAccount returns normally; otherwise msg gets the error's
        // message. After a deletion the device registers anew and the account loads, as on launch.
        runCatching { container.account.deleteAccount() }
            .onSuccess {
                runCatching {
                    container.account.ensureRegistered()
                    container.account.refresh()
                }.onFailure { Log.w("ObleTec", "Device registration failed", it) }
                onDeleted()
            }
            .onFailure { msg.value = it.message }
    }
}
