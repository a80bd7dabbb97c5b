/*
 * AppRule prepares each UI test: it starts an ApiStandIn server, clears the auth and prefs
 * DataStores and writes the server URL before the compose rule launches MainActivity, then stops
 * the server when the test ends. Its helpers poll a condition while advancing Robolectric's main
 * looper and real time together, and click nodes by their text or content description. Other
 * helpers fetch the single account the app registered and upload audio through the app's own API
 * client, skipping the UI. wav builds the audio used in uploads.
 */
package com.obletec.app

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.obletec.app.data.model.Job
import com.obletec.app.data.store.PrefsStore
import com.obletec.app.data.store.authDataStore
import com.obletec.app.data.store.prefsDataStore
import com.obletec.stubs.ApiStandIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/**
 * Starts the API stand-in, clears the app's stores and points the server setting at the stand-in
 * before MainActivity starts, as a user's fresh install would.
 */
@OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
class AppRule(private val serverUrl: (ApiStandIn) -> String = { it.baseUrl }) : TestRule {
    // Constructed with the rule but started only in evaluate, before the activity exists.
    val api = ApiStandIn()
    // Effects run on the main thread as on a device, not on the test's unconfined dispatcher.
    val compose = createAndroidComposeRule(MainActivity::class.java, effectContext = Dispatchers.Main)
    // Read through the current activity's application, so it works only while the activity is
    // running.
    val container: AppContainer get() = (compose.activity.application as ObleTecApp).container

    // The inline outer rule wraps the compose rule, so the setup finishes before MainActivity
    // starts and api.stop runs only after the compose rule has torn the activity down.
    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule { inner, _ ->
            object : Statement() {
                override fun evaluate() {
                    api.start()
                    val context = ApplicationProvider.getApplicationContext<Context>()
                    // Blocking here makes sure the stores are cleared and the URL written before
                    // the app first reads them.
                    runBlocking {
                        context.authDataStore.edit { it.clear() }
                        context.prefsDataStore.edit { it.clear() }
                        // serverUrl lets a test point the app elsewhere; by default it is this
                        // rule's own server address.
                        PrefsStore(context).setServerUrl(serverUrl(api))
                    }
                    try { inner.evaluate() } finally { api.stop() }
                }
            }
        }.around(compose).apply(base, description)

    /** Runs the main looper and real time together until [cond] holds, as media3 needs. */
    fun waitFor(timeoutMs: Long = 20_000, cond: () -> Boolean) {
        // The timeout is wall-clock time; with the default of 20_000 ms a condition gets about
        // twenty seconds.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            // On timeout the failure message lists every text on screen, to show where the app got
            // stuck.
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms; showing: " + shown() }
            // Each pass advances the main looper by 10 ms of looper time, and the short sleep lets
            // background threads make progress in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
        }
    }

    // A substring match on the empty string matches every node that has text; the unmerged tree
    // keeps each text of a merged node as its own entry.
    fun shown(): String = compose.onAllNodes(androidx.compose.ui.test.hasText("", substring = true), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.map { it.text } }.joinToString(" | ")

    // waitForText matches a substring, while click below matches the whole text of a node.
    fun waitForText(text: String, timeoutMs: Long = 20_000) =
        waitFor(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText fails unless exactly one node matches; a failed scroll, as for a node
        // outside any scrollable container, is ignored and the click still happens.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    fun clickIcon(description: String) {
        waitFor { compose.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(description).performClick()
    }

    fun back() = clickIcon("Back")

    /** The registered account on the stand-in, once the app has registered. */
    fun account(): ApiStandIn.Account {
        // Waits for exactly one account, so a second registration would make this time out instead
        // of returning.
        waitFor { api.accounts.size == 1 }
        return api.accounts.values.single()
    }

    /** Uploads [bytes] through the app's API client and, unless told otherwise, polls it to done. */
    fun uploadDirect(title: String, bytes: ByteArray = wav(8.0), finish: Boolean = true): Job = runBlocking {
        account()
        // The size is passed up front, and the stream is handed over as a lambda that opens a
        // fresh stream on each call.
        var job = container.api.upload(title, "audio/wav", bytes.size.toLong(), { bytes.inputStream() }, true)
        // Polls without any delay until the job is done or failed; with finish = false the job is
        // returned as the upload call gave it.
        while (finish && !job.isDone && !job.isFailed) job = container.api.job(job.id)
        job
    }
}

/** 16-bit PCM mono WAV of a sine. */
fun wav(seconds: Double, freq: Double = 220.0, sr: Int = 8000): ByteArray {
    // Sample count, e.g. 8.0 s at 8000 Hz gives 64000 samples, 128000 data bytes and a 128044-byte
    // file.
    val n = (seconds * sr).toInt()
    val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
    // The RIFF size counts everything after its own 8-byte header: 36 more header bytes plus the
    // data.
    b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVE".toByteArray())
    // fmt chunk: 16 bytes long, PCM format 1, one channel, the sample rate, byte rate sr * 2,
    // block align 2 and 16 bits per sample.
    b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(sr).putInt(sr * 2).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(2 * n)
    // Amplitude is 0.4 of full scale, about 13107 at the peaks, so samples never clip.
    for (i in 0 until n) b.putShort((0.4 * 32767 * sin(2 * PI * freq * i / sr)).toInt().toShort())
    return b.array()
}
