/*
 * Defines the light and dark palettes as AppColors values and the composition local that carries
 * the active one. Each Long literal is ARGB, so its leading byte is alpha. For example, 0xB8 on
 * the light surface makes that color partly transparent over whatever lies beneath.
 */
package com.obletec.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

val LightColors = AppColors(
    bg = Color(0xFFF5F2EE),
    surface = Color(0xB8FFFFFF),           // translucent white
    surfaceAlt = Color(0x80FFFFFF),
    text = Color(0xFF1E1B22),
    muted = Color(0xFF686270),
    border = Color(0x141E1B22),
    primary = Color(0xFFFF7A59),
    onPrimary = Color(0xFF2A140C),
    primaryText = Color(0xFFB4421E),
    primarySoft = Color(0x24FF7A59),
    mint = Color(0xFF3FBF94),
    mintText = Color(0xFF17714F),
    mintSoft = Color(0x293FBF94),
    onMint = Color(0xFF08251C),
    lavender = Color(0xFF5A45D6),
    lavenderSoft = Color(0x1F7B66F0),
    amberText = Color(0xFF6E4A00),
    amberSoft = Color(0x38F5B841),
    danger = Color(0xFFB3261E),
    inverse = Color(0xFF1E1B22),
    onInverse = Color(0xFFF5F2EE),
    track = Color(0x1A1E1B22),
    blobA = Color(0x61FF7A59),
    blobB = Color(0x618F7CF7),
    blobC = Color(0x4D4CC9A0),
    glassBorder = Color(0xB3FFFFFF),
)

val DarkColors = AppColors(
    bg = Color(0xFF121118),
    surface = Color(0x8C26232D),
    surfaceAlt = Color(0x66FFFFFF).copy(alpha = 0.1f),
    text = Color(0xFFF3F0F5),
    muted = Color(0xFFA39DAB),
    border = Color(0x14FFFFFF),
    primary = Color(0xFFFF8A6B),
    onPrimary = Color(0xFF2A140C),
    primaryText = Color(0xFFFF9C92),
    primarySoft = Color(0x2EFF8A6B),
    mint = Color(0xFF4CC9A0),
    mintText = Color(0xFF7BE3BE),
    mintSoft = Color(0x294CC9A0),
    onMint = Color(0xFF08251C),
    lavender = Color(0xFFC3B8FF),
    lavenderSoft = Color(0x1F8F7CF7),
    amberText = Color(0xFFF5CF7A),
    amberSoft = Color(0x24F5B841),
    danger = Color(0xFFFF8A80),
    inverse = Color(0xFFF3F0F5),
    onInverse = Color(0xFF121118),
    track = Color(0x1FFFFFFF),
    blobA = Color(0x4DFF7A59),
    blobB = Color(0x4D8F7CF7),
    blobC = Color(0x334CC9A0),
    glassBorder = Color(0x1FFFFFFF),
)

/**
 * A static local makes every composable under a provider recompose when a different palette is
 * provided, instead of tracking individual reads. Reads with no provider above them get
 * LightColors.
 */
val LocalAppColors = staticCompositionLocalOf { LightColors }
