/*
 * Robolectric tests of the tuner screen fed by a synthetic microphone. Tone is plugged into
 * ShadowAudioRecord as the source for every recorder, and each test sets its frequency while the
 * screen reads it in real time. openWithMicrophone grants RECORD_AUDIO through the permission flow
 * and waits for the tuner to show. Tests check note detection, a flat string, the "Not now" path,
 * tuning and reference pitch surviving an activity restart, and that pro tunings open the paywall
 * until the plan is pro, after which a custom tuning can be added and is then chosen.
 */
package com.obletec.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import com.obletec.app.data.store.TunerPrefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/** A guitar in front of the microphone: a phase-continuous tone whose pitch the test sets. */
class Tone : ShadowAudioRecord.AudioRecordSource {
    /**
     * Volatile because the test thread sets hz while the recorder's thread reads it.
     */
    @Volatile var hz = 0.0
    /**
     * Phase carries over between reads, so one buffer joins the next without a jump.
     */
    private var phase = 0.0
    override fun readInFloatArray(audioData: FloatArray, offsetInFloats: Int, sizeInFloats: Int, isBlocking: Boolean): Int {
        for (i in 0 until sizeInFloats) {
            // Assumes 44100 samples per second; at 110 Hz the phase advances about 0.0157 radians
            // per sample.
            phase += 2 * PI * hz / 44100
            // hz of 0 gives silence, and the phase stops advancing until a pitch is set again.
            audioData[offsetInFloats + i] = if (hz > 0) (0.5 * sin(phase)).toFloat() else 0f
        }
        // Sleeps for the buffer's playing time, e.g. 4410 floats take 100 ms.
        Thread.sleep(sizeInFloats * 1000L / 44100)   // as fast as a microphone delivers
        return sizeInFloats
    }
}

@RunWith(RobolectricTestRunner::class)
class TunerTest {
    @get:Rule val app = AppRule()
    private val tone = Tone()

    /**
     * Removes the source after each test so the next test does not inherit this Tone.
     */
    @After fun clear() = ShadowAudioRecord.clearSource()

    private fun openWithMicrophone() {
        val sources = HashMap<Any, Tone>()
        // Every recorder gets the same Tone; the lock covers calls from more than one thread.
        ShadowAudioRecord.setSourceProvider { rec -> synchronized(sources) { sources.getOrPut(rec) { tone } } }
        app.click("Tuner")
        app.click("Allow microphone")
        val activity = app.compose.activity
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The permission is granted first, so the app sees it as held when the result arrives.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        app.waitForText("A4 = 440 Hz")
    }

    @Test fun readsNotesFromTheMicrophone() {
        openWithMicrophone()
        app.waitForText("Play a string")
        tone.hz = 110.0
        app.waitForText("String 5 · A2")
        app.waitForText("PERFECT")
        tone.hz = 82.41
        app.waitForText("String 6 · E2")
        app.waitForText("PERFECT")
        // 20 cents flat: 110 × 2^(-20/1200) ≈ 108.74 Hz, low enough to ask to tune up.
        tone.hz = 110.0 * 2.0.pow(-20 / 1200.0)
        app.waitForText("TUNE UP")
        tone.hz = 0.0
        app.waitForText("Play a string")
    }

    @Test fun notNowLeavesAWayToAskAgain() {
        app.click("Tuner")
        app.click("Not now")
        app.waitForText("The tuner needs the microphone to hear your guitar.")
        app.click("Allow microphone")
        // After "Not now" the button asks for the permission again rather than leaving the tuner
        // disabled.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(app.compose.activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun tuningAndReferenceAreKeptAfterRestart() {
        openWithMicrophone()
        app.click("Drop D · D A D G B E")
        app.waitFor { runBlocking { app.container.prefs.tunerPrefs.first() }.presetId == "drop_d" }
        // Each + raises the reference by 1 Hz, so two clicks take 440 to 442.
        app.click("+"); app.click("+")
        app.waitForText("A4 = 442 Hz")
        // Waits for both values to be stored together before restarting.
        app.waitFor { runBlocking { app.container.prefs.tunerPrefs.first() } == TunerPrefs(442.0, "drop_d") }
        app.compose.activityRule.scenario.recreate()
        app.waitForText("A4 = 442 Hz")
        // D2 can only come from the restored Drop D tuning, as standard tuning's low string is E2.
        app.compose.onNodeWithText("D2").assertExists()   // the low string of Drop D
    }

    @Test fun proTuningsNeedProAndCustomTuningsAreAdded() {
        openWithMicrophone()
        app.click("Open G · D G D G B D")
        // Open G is a pro tuning, so on the free plan choosing it opens the paywall.
        app.waitForText("Learn the whole song")
        app.clickIcon("Close")
        app.account().plan = "pro"
        // The plan changed only on the server; the refresh makes the app see pro before adding a
        // tuning.
        runBlocking { app.container.account.refresh() }
        app.click("Add custom tuning")
        app.compose.onNode(hasSetTextAction() and hasText("Name")).performTextInput("Low C")
        // The notes field is found by a substring of its text, since its full label may hold more
        // than "Notes".
        app.compose.onNode(hasSetTextAction() and hasText("Notes", substring = true)).performTextInput("C2 G2 C3 F3 A3 D4")
        app.click("Save tuning")
        // The tuning's label lists the note letters without their octave numbers.
        app.waitForText("Low C · C G C F A D")
        // chosen once it is saved, a frame later: its strings are shown
        app.waitFor { app.compose.onAllNodesWithText("C2").fetchSemanticsNodes().isNotEmpty() }
    }
}
