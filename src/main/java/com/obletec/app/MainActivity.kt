/*
 * Runs the whole Compose UI inside one activity. The activity takes the shared container from the
 * application, applies the saved theme and hands control to AppRoot. AppRoot owns the single nav
 * controller and registers the device once on first composition. It shows a bottom bar only on the
 * three tab routes and turns each screen's callbacks into navigation calls. The popUpTo rules keep
 * Library at the root after uploads, processing and account deletion.
 */
package com.obletec.app

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.obletec.app.data.store.Glow
import com.obletec.app.data.store.ThemeMode
import com.obletec.app.ui.Routes
import com.obletec.app.ui.screens.AccountScreen
import com.obletec.app.ui.screens.LegalScreen
import com.obletec.app.ui.screens.LibraryScreen
import com.obletec.app.ui.screens.PaywallScreen
import com.obletec.app.ui.screens.ProcessingScreen
import com.obletec.app.ui.screens.TunerScreen
import com.obletec.app.ui.screens.TutorialScreen
import com.obletec.app.ui.screens.UploadScreen
import com.obletec.app.ui.theme.AppTheme
import com.obletec.app.ui.theme.GlassBackground
import com.obletec.app.ui.theme.ObleTecTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind the system bars, and the Scaffold padding applied around the
        // NavHost below keeps screens clear of the bottom bar and insets.
        enableEdgeToEdge()
        // The cast throws ClassCastException unless the application class is ObleTecApp.
        val container = (application as ObleTecApp).container
        setContent {
            // The theme is SYSTEM until the first preference value is emitted, so a saved choice
            // takes effect from the next frame after it arrives.
            val themeMode by container.prefs.theme.collectAsState(initial = ThemeMode.SYSTEM)
            ObleTecTheme(themeMode = themeMode) {
                AppRoot(container = container)
            }
        }
    }
}

@Composable
fun AppRoot(container: AppContainer) {
    // The controller is remembered across recompositions, and it is the only controller every
    // screen callback below navigates with.
    val nav = rememberNavController()
    // Reading the entry as state recomposes AppRoot on every navigation, which updates route,
    // showBar and the selected tab.
    val backStack = nav.currentBackStackEntryAsState().value
    // This is the destination's declared route string, the same value passed to composable below,
    // so comparing it with the tab constants works even when the tuner was opened with arguments.
    val route = backStack?.destination?.route
    val colors = AppTheme.colors
    // Wrap the entire app in the dynamic glow backdrop.
    val glow by container.prefs.glow.collectAsState(initial = Glow.CORAL)

    // Register the device with the backend on launch and refresh the account.
    LaunchedEffect(Unit) {
        // refresh runs only if ensureRegistered returns without throwing. An exception from either
        // call is logged and dropped, so the screens still load when registration fails.
        runCatching {
            container.account.ensureRegistered()
            container.account.refresh()
        }.onFailure { Log.w("ObleTec", "Device registration failed", it) }
    }

    // Only the bottom-tab destinations show the navigation bar.
    val tabs = listOf(
        Triple(Routes.LIBRARY, "Library", Icons.Default.LibraryMusic),
        Triple(Routes.TUNER, "Tuner", Icons.Default.Tune),
        Triple(Routes.ACCOUNT, "Account", Icons.Default.Person),
    )
    // The bar is hidden on every other destination, including the song-guided tuner, which is
    // registered under TUNER_SONG rather than TUNER.
    val showBar = tabs.any { (tab, _, _) -> route == tab }

    // The tuner tab navigates through Routes.tuner() instead of its raw pattern, while Library and
    // Account navigate to their route strings directly.
    fun navigateTab(tab: String) {
        nav.navigate(if (tab == Routes.TUNER) Routes.tuner() else tab) {
            // Popping to the start destination with saveState, together with restoreState below,
            // keeps one back stack per tab. Switching tabs saves the current tab's stack and
            // restores the target's earlier one instead of piling entries up.
            popUpTo(nav.graph.findStartDestination().id) { saveState = true }
            // Tapping the tab that is already showing does not push a second copy of it.
            launchSingleTop = true
            restoreState = true
        }
    }

    // The glow is CORAL until the saved preference is read, and the backdrop wraps the Scaffold so
    // it sits behind every screen.
    GlassBackground(glow) {
        // The transparent container colour lets the glow backdrop show through behind the content.
        Scaffold(
            bottomBar = {
                if (showBar) {
                    NavigationBar(containerColor = colors.surface) {
                        // Each tab is selected when the current route equals its route string, so
                        // at most one item is highlighted.
                        tabs.forEach { (tab, label, icon) ->
                            NavigationBarItem(
                                selected = route == tab,
                                onClick = { navigateTab(tab) },
                                icon = { Icon(icon, contentDescription = label) },
                                label = { Text(label) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = colors.primaryText,
                                    selectedTextColor = colors.primaryText,
                                    indicatorColor = colors.primarySoft,
                                    unselectedIconColor = colors.muted,
                                    unselectedTextColor = colors.muted,
                                ),
                            )
                        }
                    }
                }
            },
            containerColor = Color.Transparent,
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.TopStart) {
                // Library is the start destination, and the popUpTo(Routes.LIBRARY) calls below
                // treat it as the floor of the stack.
                NavHost(navController = nav, startDestination = Routes.LIBRARY) {
                    composable(Routes.LIBRARY) {
                        // For a finished job this opens its tutorial, and for any other job it
                        // opens the processing screen for that job id.
                        LibraryScreen(
                            container = container,
                            onUpload = { nav.navigate(Routes.UPLOAD) },
                            onJob = { job ->
                                nav.navigate(
                                    if (job.isDone) Routes.tutorial(job.id)
                                    else Routes.processing(job.id),
                                )
                            },
                            onPaywall = { nav.navigate(Routes.PAYWALL) },
                        )
                    }
                    composable(Routes.UPLOAD) {
                        // After a job is created, popUpTo(LIBRARY) removes Upload, so the stack
                        // Library, Upload, Processing becomes Library, Processing and Back from
                        // processing lands on Library.
                        UploadScreen(
                            container = container,
                            onBack = { nav.popBackStack() },
                            onCreated = { jobId ->
                                nav.navigate(Routes.processing(jobId)) { popUpTo(Routes.LIBRARY) }
                            },
                            onQuotaHit = { nav.navigate(Routes.PAYWALL) },
                        )
                    }
                    composable(
                        Routes.PROCESSING,
                        arguments = listOf(navArgument("jobId") { type = NavType.StringType }),
                    ) { entry ->
                        val jobId = entry.arguments!!.getString("jobId")!!
                        // jobId is required, and the !! above throws if it is missing. Back pops
                        // to Library but keeps Library itself. When processing finishes, the
                        // processing entry is replaced by the tutorial, which leaves Library,
                        // Tutorial on the stack.
                        ProcessingScreen(container, jobId,
                            onBack = { nav.popBackStack(Routes.LIBRARY, inclusive = false) },
                            onDone = { nav.navigate(Routes.tutorial(jobId)) { popUpTo(Routes.LIBRARY) } },
                        )
                    }
                    composable(
                        Routes.TUTORIAL,
                        arguments = listOf(navArgument("jobId") { type = NavType.StringType }),
                    ) { entry ->
                        val jobId = entry.arguments!!.getString("jobId")!!
                        // The song tuner is pushed on top of the tutorial, so its onBack returns
                        // here with the tutorial's state intact.
                        TutorialScreen(container, jobId,
                            onBack = { nav.popBackStack() },
                            onTunerForSong = { preset, d -> nav.navigate(Routes.tunerForSong(preset, d)) },
                            onPaywall = { nav.navigate(Routes.PAYWALL) },
                        )
                    }
                    // Standalone tuner (bottom tab).
                    composable(
                        Routes.TUNER,
                        arguments = listOf(
                            navArgument("preset") { type = NavType.StringType; defaultValue = "" },
                            navArgument("offset") { type = NavType.StringType; defaultValue = "0.0" },
                            navArgument("guided") { type = NavType.BoolType; defaultValue = false },
                        ),
                    ) { entry ->
                        val args = entry.arguments
                        // A blank preset, including the "" default, becomes null, meaning no
                        // preset is chosen.
                        val preset = args?.getString("preset")?.ifBlank { null }
                        // The offset travels as a string. A value that does not parse falls back
                        // to 0.0: for example "abc" becomes 0.0 and "-2.5" becomes -2.5.
                        val offset = args?.getString("offset")?.toDoubleOrNull() ?: 0.0
                        val guided = args?.getBoolean("guided") ?: false
                        // The tab tuner gets no onBack, because it is left through the bottom bar.
                        TunerScreen(container, preset, offset, guided,
                            onPaywall = { nav.navigate(Routes.PAYWALL) })
                    }
                    // Song-guided tuner, opened from the tutorial.
                    composable(
                        Routes.TUNER_SONG,
                        arguments = listOf(
                            navArgument("preset") { type = NavType.StringType },
                            navArgument("offset") { type = NavType.StringType; defaultValue = "0.0" },
                        ),
                    ) { entry ->
                        val args = entry.arguments
                        // This preset has no default and, unlike the tab tuner's, is passed on
                        // without a blank check.
                        val preset = args?.getString("preset")
                        val offset = args?.getString("offset")?.toDoubleOrNull() ?: 0.0
                        // This tuner always starts guided and, unlike the tab version, is given an
                        // onBack that returns to the tutorial.
                        TunerScreen(container, preset, offset, startGuided = true,
                            onPaywall = { nav.navigate(Routes.PAYWALL) }, onBack = { nav.popBackStack() })
                    }
                    composable(Routes.PAYWALL) {
                        // The paywall is pushed over whichever screen opened it, and closing it
                        // pops back to that screen.
                        PaywallScreen(container, onClose = { nav.popBackStack() })
                    }
                    // Legal documents.
                    composable(
                        Routes.LEGAL,
                        arguments = listOf(navArgument("doc") { type = NavType.StringType }),
                    ) { entry ->
                        val doc = entry.arguments!!.getString("doc")!!
                        // doc is required, and the !! above throws if it is missing.
                        LegalScreen(doc, onBack = { nav.popBackStack() })
                    }
                    // Account (bottom tab).
                    composable(Routes.ACCOUNT) {
                        // On deletion, popUpTo(0) is used to clear the existing back stack before
                        // Library is pushed, so Back cannot return to the account screens.
                        AccountScreen(container,
                            onPaywall = { nav.navigate(Routes.PAYWALL) },
                            onLegal = { doc -> nav.navigate(Routes.legal(doc)) },
                            onDeleted = { nav.navigate(Routes.LIBRARY) { popUpTo(0) } },
                        )
                    }
                }
            }
        }
    }
}
