/*
 * Unit tests for fingering, chord shapes, tab ordering and the bundled tuning presets; standard
 * holds the MIDI pitches of E2 A2 D3 G3 B3 E4, low string first.
 */
package com.obletec.app.domain

import com.obletec.app.data.model.Note
import com.obletec.app.ui.screens.TabCanvasNoteComparator
import com.obletec.tuner.model.TuningPresets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class DomainTest {
    private val standard = listOf(40, 45, 50, 55, 59, 64)
    /**
     * Each note lasts 0.5 s and has no finger; remap assigns the string, fret and finger.
     */
    private fun note(pitch: Int, start: Double, string: Int = 1, fret: Int = 0, confidence: Double = 0.9) =
        Note(pitch, start, start + 0.5, string, fret, null, confidence)

    @Test fun remapFingersNotesForTheTuningAndCapo() {
        val dropD = listOf(38, 45, 50, 55, 59, 64)
        val low = Fingering.remap(listOf(note(38, 0.0)), dropD, 0).single()
        assertEquals(6 to 0, low.string to low.fret)
        assertEquals("p", low.finger)
        // 47 and 52 are the A and D strings, 45 and 50, raised two semitones by the capo.
        val capo = Fingering.remap(listOf(note(47, 0.0), note(52, 0.0)), standard, 2)
        assertTrue(capo.all { it.fret >= 0 })
        assertEquals(listOf(5, 4), capo.map { it.string })    // open strings above the capo
        // A note below the lowest string is dropped, not mis-fingered.
        assertEquals(listOf(64), Fingering.remap(listOf(note(30, 0.0, confidence = 0.1), note(64, 0.0)), standard, 0).map { it.pitch })
    }

    @Test fun notesGroupByOnsetWithinWindowAndSpan() {
        // The five onsets from 0.00 to 0.12 s group together while 0.15 s and 0.5 s stand alone,
        // so steady 0.03 s gaps do not chain into one group.
        val starts = listOf(0.0, 0.03, 0.06, 0.09, 0.12, 0.15, 0.5)
        assertEquals(listOf(5, 1, 1), Fingering.groupNotes(starts.map { note(60, it) }).map { it.size })
        // Both fretted spans are five frets, yet only 8–13 passes, and the open 0 does not make it
        // fail.
        assertTrue(Fingering.spanOk(listOf(8, 13, 0)))
        assertFalse(Fingering.spanOk(listOf(3, 8)))
    }

    @Test fun chordShapesPickPlayableVoicings() {
        assertEquals(listOf<Int?>(3, 2, 0, 0, 0, 3), ChordShapes.shapeFor("G", standard)!!.frets)
        // Bb is pitch class 10 with C as 0, and m7 gives the intervals 0, 3, 7 and 10.
        assertEquals(listOf(10, 0, 3, 7, 10), ChordShapes.parse("Bbm7")!!.let { listOf(it.first) + it.second })
        assertNull(ChordShapes.shapeFor("N", standard))
        assertNull(ChordShapes.parse("H7"))
    }

    @Test fun tabListsAMomentFromTheLowStringUp() {
        val moment = listOf(note(64, 0.0, string = 1), note(40, 0.0, string = 6), note(55, 0.0, string = 3))
        assertEquals(listOf(6, 3, 1), moment.sortedWith(TabCanvasNoteComparator()).map { it.string })
    }

    @Test fun bundledTuningsParse() {
        // The path is relative to the working directory, so the test must run from the module
        // folder.
        val presets = File("src/main/assets/config/tunings.yaml").inputStream().use { TuningPresets.parse(it) }
        assertEquals(listOf("standard", "drop_d"), presets.filter { it.tier.name == "BASIC" }.map { it.id })
        assertEquals(standard, presets.first().strings)
    }
}
