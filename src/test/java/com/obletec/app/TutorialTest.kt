/*
 * Checks the song tutorial screen end to end under Robolectric through the AppRule helpers,
 * against the fixed tutorial the API returns. Each test first does its own setup of account, API
 * or microphone, then calls open() to upload and open the song, and tab() reads the tablature back
 * as one string so two states can be compared; the tuner tests feed a synthetic tone through
 * ShadowAudioRecord.
 */
package com.obletec.app

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    @get:Rule val app = AppRule()

    /**
     * Clears the tone source after each test so it cannot feed the next test's microphone.
     */
    @After fun clear() = ShadowAudioRecord.clearSource()

    private fun open(pro: Boolean = true) {
        // Set before the upload, since a job keeps the plan it was created under; without Pro,
        // full_tab and rhythm_patterns come back as locked features.
        if (pro) app.account().plan = "pro"
        app.uploadDirect("Song")
        app.click("Account"); app.click("Library")
        app.click("Song")
        app.waitForText("Tune to song")
    }

    /**
     * Fails unless exactly one node's description contains "Tab:" and that node has exactly one
     * description.
     */
    private fun tab() = app.compose.onNode(hasContentDescription("Tab:", substring = true))
        .fetchSemanticsNode().config[SemanticsProperties.ContentDescription].single()

    @Test fun showsChordsTabAndRhythm() {
        open()
        listOf("G", "C", "D", "Em").forEach { app.compose.onNodeWithText(it).assertExists() }
        // The first chord, G, listed as string/fret from string 6 down to string 1.
        assertTrue(tab().startsWith("Tab: 6/3 5/2 4/0 3/0 2/0 1/3 |"))
        app.click("Rhythm")
        app.waitForText("0:00–0:08 · strum")
        app.compose.onNodeWithText("Strum: 1.0 ↓ 2.0 ↓ 2.5 ↑ 3.5 ↑ 4.0 ↓").assertExists()
    }

    @Test fun playsSeeksOnChordTapAndSetsSpeedAndLoop() {
        open()
        app.waitForText("0:00 / 0:08")
        app.click("D")                      // the third chord starts at 4 s
        app.waitForText("0:04 / 0:08")
        app.click("Set A")
        app.click("Em")
        // The 0:08 song is split evenly over G, C, D and Em, 2 s each, so Em starts at 6 s and the
        // loop runs from 4 s to 6 s.
        app.waitForText("0:06 / 0:08")
        app.click("Set B")
        app.waitForText("A 0:04 · B 0:06")
        app.compose.onNodeWithContentDescription("Speed").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        app.waitForText("Speed 50%")
        app.click("C")
        app.click("Play")
        // C seeks to 0:02, outside the A–B loop; the wait ends once playback moves the readout off
        // 0:02.
        app.waitFor { app.compose.onAllNodesWithText("0:02 / 0:08").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun overrideRefingersIsKeptAndClears() {
        open()
        val detected = tab()
        app.click("Change")
        app.click("Drop D (D A D G B E)")
        app.click("+"); app.click("+")
        app.click("Apply")
        app.waitForText("Drop D · D A D G B E")
        app.compose.onNodeWithText("Capo 2").assertExists()
        assertNotEquals(detected, tab())
        app.back()
        // Reopening the song shows the override was stored, not only held by the open screen.
        app.click("Song")
        app.waitForText("Your choice")
        app.compose.onNodeWithText("Drop D · D A D G B E").assertExists()
        app.click("Use detected")
        app.waitForText("Standard · E A D G B E")
        assertTrue(tab() == detected)
    }

    @Test fun tuneToSongOpensGuidedSongTunerAndGoesBack() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val tone = Tone()
        ShadowAudioRecord.setSourceProvider { tone }
        open()
        app.click("Tune to song")
        app.waitForText("Guided: tune string 6 (E2)")
        app.compose.onNodeWithText("Standard · E A D G B E").assertExists()
        tone.hz = 82.41                        // the low E held in tune moves the guide on
        app.waitForText("Guided: tune string 5 (A2)")
        tone.hz = 0.0
        app.back()
        app.waitForText("Chords & tab")
    }

    @Test fun songTunerKeepsTheOffsetOfAPresetNamedWithSigns() {
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The id holds '#', '/', '&', '?' and spaces, which all have meaning in URLs, and the +12
        // cent offset must still reach the tuner.
        app.api.detectedTuning = "C# / D&G?" to 12.0
        open()
        app.click("Tune to song")
        app.waitForText("Song reference +12 cents")
    }

    @Test fun lockedFeatureOpensPaywall() {
        open(pro = false)
        app.click("Full tablature is in Pro")
        app.waitForText("Learn the whole song")
    }
}
