/*
 * Runs the whole app in one activity whose Compose tree holds one instance each of the
 * preferences, catalog client, EPG store and telemetry, and keeps the current screen in a single
 * state variable that every navigation callback rewrites. After a splash delay, stored credentials
 * decide between Login and Home. The first arrival at Home starts one update check, whose result
 * appears as a dialog over any screen. The Player goes back to whichever screen opened it via
 * returnScreen, while the system back key follows a fixed parent mapping.
 */
package com.vellalix.player

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.vellalix.player.data.Category
import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.Prefs
import com.vellalix.player.data.Telemetry
import com.vellalix.player.data.UpdateChecker
import com.vellalix.player.data.UpdateInfo
import com.vellalix.player.data.XtreamClient
import com.vellalix.player.ui.DiagnosticsScreen
import com.vellalix.player.ui.FavoritesRoute
import com.vellalix.player.ui.GuideScreen
import com.vellalix.player.ui.HomeScreen
import com.vellalix.player.ui.LoginScreen
import com.vellalix.player.ui.MediaCategoriesRoute
import com.vellalix.player.ui.MediaDetailScreen
import com.vellalix.player.ui.MediaListRoute
import com.vellalix.player.ui.PlayerScreen
import com.vellalix.player.ui.ScreenBackground
import com.vellalix.player.ui.SettingsScreen
import com.vellalix.player.ui.SplashScreen
import com.vellalix.player.ui.VellaLixTheme
import kotlinx.coroutines.delay

/** The app's one activity: shows VellaLixApp and ends the telemetry session when it finishes. */
class MainActivity : ComponentActivity() {
    /**
     * Filled by VellaLixApp's first LaunchedEffect, so it stays null if the activity is destroyed
     * before composition runs effects, and then no session is ended.
     */
    private var telemetry: Telemetry? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // The callback hands the telemetry object out of the composition so onDestroy, which
            // lives outside it, can reach it.
            VellaLixTheme { ScreenBackground { VellaLixApp(onTelemetryReady = { telemetry = it }) } }
        }
    }

    override fun onDestroy() {
        // Only a real finish ends the session, not a configuration change.
        if (isFinishing) telemetry?.endSession()
        super.onDestroy()
    }
}

/** Root composable: owns the app services and routes between screens. */
@Composable
private fun VellaLixApp(onTelemetryReady: (Telemetry) -> Unit = {}) {
    val ctx = LocalContext.current
    // These objects are created once per composition and kept across recompositions, but an
    // activity recreation builds a fresh set.
    val prefs = remember { Prefs(ctx) }
    val client = remember { XtreamClient(ctx.applicationContext, prefs) }
    val epg = remember { EpgStore(ctx.applicationContext) }
    val tm = remember { Telemetry(ctx.applicationContext, prefs) }

    // Keyed on Unit, so this runs once per composition, before or alongside the splash timer
    // below.
    LaunchedEffect(Unit) {
        onTelemetryReady(tm)
        tm.appStart()
    }

    var screen by remember { mutableStateOf<Screen>(Screen.Splash) }
    // Each route that opens the Player sets this right before switching, so the Guide default only
    // applies if that step were skipped.
    var returnScreen by remember { mutableStateOf<Screen>(Screen.Guide) }
    // Update check: once per app session, after reaching Home (not on every nav back to Home).
    var pendingUpdate by remember { mutableStateOf<UpdateInfo?>(null) }
    var updateChecked by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // The splash stays for 1400 ms, and hasCredentials is read only once, after the wait.
        delay(1400)
        screen = if (prefs.hasCredentials) Screen.Home else Screen.Login()
    }

    // Re-runs on every screen change, so the flag limits the check to one per session. Setting it
    // before the suspending check means that leaving Home mid-check cancels that check without
    // retrying it.
    LaunchedEffect(screen) {
        if (screen is Screen.Home && !updateChecked) {
            updateChecked = true
            pendingUpdate = UpdateChecker(ctx, prefs).check(BuildConfig.VERSION_CODE)
        }
    }

    val s0 = screen
    // On Splash, Login and Home the handler is disabled, so back falls through to the activity's
    // default handling instead of navigating.
    val canGoBack = s0 !is Screen.Splash && s0 !is Screen.Login && s0 !is Screen.Home
    BackHandler(enabled = canGoBack) {
        // Detail is mapped back to its list by rebuilding the Category from the item's categoryId
        // and the stored categoryName. Guide, Favorites, MediaCategories and Settings all return
        // to Home.
        screen = when (val s = screen) {
            is Screen.Player -> returnScreen
            is Screen.MediaDetail ->
                Screen.MediaList(s.kind, Category(s.item.categoryId, s.categoryName))
            is Screen.MediaList -> Screen.MediaCategories(s.kind)
            is Screen.Diagnostics -> Screen.Settings
            else -> Screen.Home
        }
    }

    // Copying the delegated state into a local lets the is-branches smart-cast cur to each
    // screen's fields.
    val cur = screen
    when (cur) {
        Screen.Splash -> SplashScreen()
        is Screen.Login -> LoginScreen(prefs, client, cur.message) { screen = Screen.Home }
        Screen.Home -> HomeScreen(
            prefs,
            onLiveTv = { screen = Screen.Guide },
            onMovies = { screen = Screen.MediaCategories("movie") },
            onSeries = { screen = Screen.MediaCategories("series") },
            onFavorites = { screen = Screen.Favorites },
            onSettings = { screen = Screen.Settings },
        )

        Screen.Guide -> GuideScreen(client, prefs, epg) { list, idx ->
            returnScreen = Screen.Guide
            screen = Screen.Player(list, idx)
        }

        is Screen.MediaCategories -> {
            // Any kind other than "movie" is titled Series.
            val title = if (cur.kind == "movie") "Movies" else "Series"
            MediaCategoriesRoute(client, cur.kind, title) { cat ->
                screen = Screen.MediaList(cur.kind, cat)
            }
        }

        is Screen.MediaList -> MediaListRoute(client, cur.kind, cur.category) { items, i ->
            screen = Screen.MediaDetail(cur.kind, items[i], cur.category.name, items, i)
        }

        is Screen.MediaDetail -> MediaDetailScreen(
            client = client, kind = cur.kind, item = cur.item, categoryName = cur.categoryName,
            siblings = cur.siblings, index = cur.index,
        ) { items, idx ->
            returnScreen = cur
            // Saving the whole detail state, including siblings and index, makes back from the
            // Player restore the same detail page.
            screen = Screen.Player(items, idx)
        }

        Screen.Favorites -> FavoritesRoute(prefs, epg) { list, idx ->
            returnScreen = Screen.Favorites
            screen = Screen.Player(list, idx)
        }

        is Screen.Player -> PlayerScreen(client, epg, tm, cur.channels, cur.index)
        Screen.Settings -> SettingsScreen(prefs, client,
            onDiagnostics = { screen = Screen.Diagnostics },
            onSignOut = { prefs.signOut(); screen = Screen.Login("Signed out.") })
        // Its close callback goes to Settings, the same target as the back key.
        Screen.Diagnostics -> DiagnosticsScreen(prefs, client, tm) { screen = Screen.Settings }
    }

    // Drawn after the screen switch, so the dialog overlays whichever screen is current.
    pendingUpdate?.let { u ->
        AlertDialog(
            onDismissRequest = { pendingUpdate = null },
            title = { Text("Update available") },
            text = {
                Text(buildString {
                    append("Version ${u.versionName} is ready.")
                    if (u.notes.isNotBlank()) append("\n\n${u.notes}")
                })
            },
            confirmButton = {
                TextButton(onClick = {
                    runCatching {
                        // A failure to launch a viewer for the URL is swallowed, and the dialog
                        // still closes either way.
                        ctx.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(u.apkUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                    pendingUpdate = null
                }) { Text("Install") }
            },
            dismissButton = { TextButton(onClick = { pendingUpdate = null }) { Text("Later") } },
        )
    }
}
