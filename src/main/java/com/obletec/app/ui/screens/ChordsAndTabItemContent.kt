/*
 * Draws the card for the chord at a given index in the lazy chord list. It compares that index
 * with the shared current-chord State to choose the highlighted look. The capo string list goes
 * unchanged to ChordDiagram.
 */
package com.obletec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obletec.app.data.model.Chord
import com.obletec.app.ui.components.ChordDiagram
import com.obletec.app.ui.components.formatTime
import com.obletec.app.ui.theme.AppColors
import com.obletec.app.ui.theme.mono

// One chord card in the chord strip; tapping it seeks playback to the chord's start.
class ChordsAndTabItemContent(private val items: List<Chord>, private val colors: AppColors, private val seek: (Double) -> Unit, private val currentChordIdx: State<Int>, private val capoStrings: List<Int>) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val chord = items[index]
        // Reading the State's value here makes each card recompose when the current chord moves.
        // The selected flag then sets both the soft background and the diagram highlight.
        val selected = index == currentChordIdx.value
        Column(modifier = Modifier
            .background(
                color = if (selected) colors.primarySoft else colors.surface,
                shape = RoundedCornerShape(14.dp)
            )
            .clickable { seek(chord.start) }
            .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ChordDiagram(chord.name, capoStrings, highlighted = selected)
            Text(
                text = formatTime(chord.start),
                color = colors.muted,
                fontFamily = mono,
                style = MaterialTheme.typography.labelSmall
            )
            // Low-confidence detections are flagged with a question mark
            if (chord.confidence < 0.5) {
                // The test is strictly below 0.5, so a chord at 0.49 gets the mark and one at 0.5
                // does not.
                Text(
                    text = "?",
                    color = colors.amberText,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
