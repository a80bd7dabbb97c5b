/*
 * Holds every named color the UI draws with. Color.kt builds a light and a dark instance, and
 * LocalAppColors passes one to composables.
 */
package com.obletec.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, copy() can derive a variant palette, and equality compares all fields.
 */
data class AppColors(
    val bg: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val text: Color,
    val muted: Color,
    val border: Color,
    val primary: Color,
    val onPrimary: Color,
    val primaryText: Color,
    val primarySoft: Color,
    val mint: Color,
    val mintText: Color,
    val mintSoft: Color,
    val onMint: Color,
    val lavender: Color,
    val lavenderSoft: Color,
    val amberText: Color,
    val amberSoft: Color,
    val danger: Color,
    val inverse: Color,
    val onInverse: Color,
    val track: Color,
    val blobA: Color,
    val blobB: Color,
    val blobC: Color,
    val glassBorder: Color
)
