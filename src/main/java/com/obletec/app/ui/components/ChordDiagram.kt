/*
 * Draws a labelled chord box: the chord name, a small canvas grid and a footer note. The shape is
 * looked up once from the name and string list. When that lookup gives no shape, only the empty
 * grid and a "no shape" note are drawn. The shape's base fret decides whether the thick nut is
 * drawn, where the finger dots sit and whether a fret-position label appears below. The
 * highlighted flag only changes the colours of the name and the dots.
 */
package com.obletec.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obletec.app.domain.ChordShapes
import com.obletec.app.ui.theme.AppTheme

/**
 * Compact guitar chord box (nut at top, 6 strings, fret lines).
 */
@Composable
fun ChordDiagram(name: String, strings: List<Int>, modifier: Modifier = Modifier, highlighted: Boolean = false) {
    val colors = AppTheme.colors
    val shape = ChordShapes.shapeFor(name, strings)
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            name,
            color = if (highlighted) colors.primaryText else colors.text,
            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
        )
        Canvas(Modifier.size(64.dp, 78.dp)) {
            val lineColor = colors.text
            val dotColor = if (highlighted) colors.primary else colors.text
            // With no shape, the grid is treated as starting at fret 1, so the nut is still drawn
            // on the empty box.
            val base = shape?.baseFret ?: 1
            val left = 8.dp.toPx(); val right = size.width - 8.dp.toPx()
            // The 14dp top margin leaves room for the open and muted markers, which are drawn 7dp
            // above the top line.
            val top = 14.dp.toPx(); val bottom = size.height - 4.dp.toPx()
            val strSpan = right - left; val fretSpan = bottom - top
            // Six lines in each direction leave five gaps, so each step is a fifth of the span.
            val stepSX = strSpan / 5f; val stepSY = fretSpan / 5f
            if (base == 1) drawLine(lineColor, Offset(left, top), Offset(right, top), strokeWidth = 4f)
            for (i in 0..5) { val y = top + i * stepSY; drawLine(lineColor.copy(alpha = 0.6f), Offset(left, y), Offset(right, y), strokeWidth = 1.5f) }
            for (i in 0..5) { val x = left + i * stepSX; drawLine(lineColor.copy(alpha = 0.6f), Offset(x, top), Offset(x, bottom), strokeWidth = 1.5f) }
            shape?.frets?.forEachIndexed { si, f ->
                val x = left + si * stepSX
                when {
                    // A null fret marks a muted string, drawn as a cross above the grid.
                    f == null -> { val l = 3.dp.toPx(); val y0 = top - 7.dp.toPx(); drawLine(lineColor, Offset(x - l, y0 - l), Offset(x + l, y0 + l), strokeWidth = 2f); drawLine(lineColor, Offset(x - l, y0 + l), Offset(x + l, y0 - l), strokeWidth = 2f) }
                    f == 0 -> drawCircle(lineColor, radius = 3.dp.toPx(), center = Offset(x, top - 7.dp.toPx()), style = Stroke(width = 2f))
                    else -> { val row = f - base; drawCircle(dotColor, radius = 5.dp.toPx(), center = Offset(x, top + stepSY * (row + 0.5f))) }
                }
            }
        }
        // At base fret 1 no note is shown, because the thick nut already marks the position.
        if (shape != null && shape.baseFret > 1) Text("${shape.baseFret}fr", color = colors.muted, style = MaterialTheme.typography.labelSmall)
        else if (shape == null) Text("no shape", color = colors.muted, style = MaterialTheme.typography.labelSmall)
    }
}
