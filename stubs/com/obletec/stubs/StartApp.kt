/*
 * The app's start here: MainActivity under Robolectric (its host on this machine) against the API
 * stand-in, printing the texts that its first screen shows. Run by README's start command; it is
 * not part of the test suite.
 */
package com.obletec.stubs

import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.obletec.app.MainActivity
import com.obletec.app.data.store.PrefsStore
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val api = ApiStandIn()
    private val server = TestRule { base, _ ->
        object : org.junit.runners.model.Statement() {
            override fun evaluate() {
                api.start()
                val context = ApplicationProvider.getApplicationContext<Context>()
                runBlocking { PrefsStore(context).setServerUrl(api.baseUrl) }
                try { base.evaluate() } finally { api.stop() }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test fun start() {
        compose.waitUntil(10_000) { api.accounts.isNotEmpty() }
        compose.waitForIdle()
        println("MainActivity is showing:")
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  [$it]") }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }
}
