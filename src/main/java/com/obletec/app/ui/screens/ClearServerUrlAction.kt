/*
 * Removes the stored server URL by passing null to the preferences store.
 */
package com.obletec.app.ui.screens

import com.obletec.app.AppContainer

internal class ClearServerUrlAction(private val container: AppContainer) {
    suspend fun invoke() = container.prefs.setServerUrl(null)
}
