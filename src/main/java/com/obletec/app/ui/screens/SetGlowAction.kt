/*
 * Stores the Glow at the given position in Glow.entries; an index outside that list throws.
 */
package com.obletec.app.ui.screens

import com.obletec.app.AppContainer
import com.obletec.app.data.store.Glow

internal class SetGlowAction(
    private val container: AppContainer,
    private val index: Int
) {
    suspend fun invoke() {
        container.prefs.setGlow(Glow.entries[index])
    }
}
