/*
 * Stores the ThemeMode at the given position in ThemeMode.entries; an index outside that list
 * throws.
 */
package com.obletec.app.ui.screens

import com.obletec.app.AppContainer
import com.obletec.app.data.store.ThemeMode

internal class SetThemeAction(
    private val container: AppContainer,
    private val index: Int
) {
    suspend fun invoke() {
        container.prefs.setTheme(ThemeMode.entries[index])
    }
}
