/*
 * Picks light or dark from the stored ThemeMode, where SYSTEM follows the device setting, and
 * builds a Material 3 colour scheme from the matching app palette. ObleTecTheme publishes that
 * palette through LocalAppColors, next to MaterialTheme, so composables can read colours that
 * Material has no role for. GlassBackground reads the palette through AppTheme.colors, fills the
 * screen with its background colour and draws up to three fading colour blobs under its content.
 */
package com.obletec.app.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import com.obletec.app.data.store.Glow
import com.obletec.app.data.store.ThemeMode

/** Monospace family for numbers and ids. */
val mono: FontFamily = FontFamily.Monospace

/**
 * Resolves the dark flag from themeMode, then uses the one palette both for the Material scheme
 * and for LocalAppColors, so the two sources of colour always agree.
 */
@Composable
fun ObleTecTheme(themeMode: ThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    val colors = if (dark) DarkColors else LightColors
    // Background and surface both take bg, and onSurface and onBackground both take text; Material
    // roles not passed keep the defaults of darkColorScheme or lightColorScheme.
    val scheme = if (dark) {
        darkColorScheme(primary = colors.primary, onPrimary = colors.onPrimary, background = colors.bg, surface = colors.bg, onSurface = colors.text, onBackground = colors.text, error = colors.danger)
    } else {
        lightColorScheme(primary = colors.primary, onPrimary = colors.onPrimary, background = colors.bg, surface = colors.bg, onSurface = colors.text, onBackground = colors.text, error = colors.danger)
    }
    CompositionLocalProvider(LocalAppColors provides colors) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** The theme's background with soft colour blobs, tinted after [glow]; OFF draws none. */
@Composable
fun GlassBackground(glow: Glow, content: @Composable () -> Unit) {
    val colors = AppTheme.colors
    // The chosen glow leads: its blob is drawn largest, at the top.
    val blobs = when (glow) {
        // Each glow only rotates the same three palette colours, e.g. MINT puts blobC first, so
        // blobC gets the top-left spot and the largest radius.
        Glow.CORAL -> listOf(colors.blobA, colors.blobB, colors.blobC)
        Glow.LAVENDER -> listOf(colors.blobB, colors.blobC, colors.blobA)
        Glow.MINT -> listOf(colors.blobC, colors.blobA, colors.blobB)
        Glow.OFF -> emptyList()
    }
    Box(Modifier.fillMaxSize().background(colors.bg)) {
        // Glow.OFF yields an empty list, so no Canvas is added and only the flat bg colour shows.
        if (blobs.isNotEmpty()) {
            Canvas(Modifier.fillMaxSize()) {
                // Spots are fractions of the canvas and radii are fractions of its width: on a
                // 1000 by 2000 canvas the blobs sit at (200, 200), (900, 900) and (300, 1800) with
                // radii 750, 550 and 500.
                val spots = listOf(Offset(size.width * 0.2f, size.height * 0.1f), Offset(size.width * 0.9f, size.height * 0.45f), Offset(size.width * 0.3f, size.height * 0.9f))
                val radii = listOf(0.75f, 0.55f, 0.5f)
                // Index i pairs each blob with its spot and radius; blobs here always has three
                // entries, matching both lists.
                blobs.forEachIndexed { i, c ->
                    val r = size.width * radii[i]
                    // The gradient runs from the colour at the centre to transparent at exactly
                    // the circle's radius, so the circle has no visible edge.
                    drawCircle(Brush.radialGradient(listOf(c, Color.Transparent), center = spots[i], radius = r), radius = r, center = spots[i])
                }
            }
        }
        // Content is drawn after the Canvas inside the Box, so it always lies above the blobs.
        content()
    }
}
