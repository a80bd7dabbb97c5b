package com.obletec.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obletec.app.ui.theme.AppTheme

/** A rounded glass surface holding a column. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val colors = AppTheme.colors
    Column(
        modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(20.dp))
            .border(1.dp, colors.glassBorder, RoundedCornerShape(20.dp))
            .padding(16.dp),
        content = content,
    )
}

/** A small rounded label. */
@Composable
fun Pill(text: String, bg: Color, fg: Color, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.background(bg, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = fg,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

/** A row of options of which exactly one, [selected], is chosen. */
@Composable
fun Segmented(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val colors = AppTheme.colors
    Row(
        modifier.fillMaxWidth().background(colors.surface, RoundedCornerShape(14.dp)).padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        options.forEachIndexed { i, label ->
            val on = i == selected
            Text(
                label,
                Modifier
                    .weight(1f)
                    .background(if (on) colors.inverse else Color.Transparent, RoundedCornerShape(10.dp))
                    .selectable(selected = on) { onSelect(i) }
                    .padding(vertical = 8.dp),
                color = if (on) colors.onInverse else colors.muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/** An upper-case heading above a group of controls. */
@Composable
fun SectionLabel(text: String) {
    Text(text.uppercase(), color = AppTheme.colors.muted, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
}

/** Seconds as "m:ss"; 75.4 gives "1:15". */
fun formatTime(seconds: Double): String {
    val s = seconds.coerceAtLeast(0.0).toLong()
    return "%d:%02d".format(s / 60, s % 60)
}
