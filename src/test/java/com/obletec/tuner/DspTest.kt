/*
 * Tests pitch detection and the tuner analyzer on synthetic sine frames of 4096 samples at 44.1
 * kHz, which at 82.41 Hz still hold more than seven periods.
 */
package com.obletec.tuner

import com.obletec.tuner.dsp.Pitch
import com.obletec.tuner.dsp.TunerAnalyzer
import com.obletec.tuner.dsp.Yin
import com.obletec.tuner.model.Tuning
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.sin

class DspTest {
    private val yin = Yin(44100)
    private fun tone(hz: Double, amp: Double = 0.5) = FloatArray(4096) { (amp * sin(2 * PI * hz * it / 44100)).toFloat() }

    @Test fun yinFindsThePitchWithinACentAndNothingInSilence() {
        for (hz in listOf(82.41, 110.0, 329.63)) {
            val r = yin.process(tone(hz))
            assertEquals(0.0, Pitch.centsBetween(r.frequency, hz), 1.0)
            assertTrue(r.probability > 0.9)
        }
        assertTrue(yin.process(FloatArray(4096)).frequency.isNaN())
    }

    @Test fun analyzerHoldsInTuneBeforeReportingIt() {
        val a = TunerAnalyzer(tuning = Tuning.STANDARD)
        val r = yin.process(tone(110.0))
        // The same in-tune reading at times 0 and 400 is not yet reported; by 600 it has been held
        // long enough.
        assertFalse(a.update(r, 0).inTune)
        assertFalse(a.update(r, 400).inTune)
        val held = a.update(r, 600)
        assertTrue(held.inTune)
        assertFalse(held.lowConfidence)
        // String indexes count from the low E as 0, so 1 is the A string.
        assertEquals(1, held.stringIndex)
        assertEquals("A", held.noteName); assertEquals(2, held.octave)
    }

    @Test fun quietOrUncertainFramesAreNotReadings() {
        val a = TunerAnalyzer(tuning = Tuning.STANDARD)
        a.update(yin.process(tone(110.0)), 0)
        // At amplitude 0.001 the frame gives no frequency.
        val quiet = a.update(yin.process(tone(110.0, amp = 0.001)), 10)
        assertNull(quiet.frequencyHz)
        assertEquals(1, quiet.stringIndex)   // the last string stays on show
        val unsure = a.update(Yin.Result(110.0, 0.5, 0.3), 20)
        assertTrue(unsure.lowConfidence)
        assertFalse(unsure.inTune)
    }

    @Test fun referenceOffsetAndManualStringMoveTheTarget() {
        val a = TunerAnalyzer(tuning = Tuning.STANDARD, a4Hz = 442.0, offsetCents = 10.0, manualStringIndex = 0)
        val r = a.update(yin.process(tone(110.0)), 0)
        assertEquals(0, r.stringIndex)                    // forced onto the low E
        // A 10 cent offset is a tenth of a semitone, so the target for the low E (MIDI 40) is MIDI
        // 40.1 at A4 = 442 Hz.
        assertEquals(Pitch.midiToHz(40.1, 442.0), r.targetHz!!, 1e-9)
        // 500 Hz is about seven semitones above the top string's 329.63 Hz.
        assertNull(Pitch.nearestString(500.0, Tuning.STANDARD.stringFrequencies()))  // far above the top string
        // Built with its defaults, the analyzer names the note, A# at 466.16 Hz, but picks no
        // string.
        val chromatic = TunerAnalyzer().update(yin.process(tone(466.16)), 0)
        assertEquals("A#", chromatic.noteName); assertNull(chromatic.stringIndex)
    }
}
