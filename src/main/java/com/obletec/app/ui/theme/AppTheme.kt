/*
 * AppTheme.colors returns whichever palette LocalAppColors currently supplies at the calling
 * composable.
 */
package com.obletec.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object AppTheme {
    val colors: AppColors
        @Composable
        @ReadOnlyComposable
        get() = LocalAppColors.current
}
