/*
 * Renders a scrolling diagnostics screen that reads connection settings from prefs, runs an
 * on-demand sign-in test through the client, and shows session counters and the report queue from
 * telemetry. Button handlers run in the composition's coroutine scope, write their outcome into
 * local state, then bump refreshTick. Every value remembered with refreshTick as its key is
 * re-read after that bump, so stored data is fetched again only after a test or a send, not on
 * every recomposition. Two private helpers format the device name and stall durations for display.
 */
package com.vellalix.player.ui

import android.os.Build
import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellalix.player.data.AuthResult
import com.vellalix.player.data.Prefs
import com.vellalix.player.data.Telemetry
import com.vellalix.player.data.XtreamClient
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Connection + playback diagnostics screen.
 *
 * Shows the configured server and login, a live server connection test, the last sign-in
 * problem, playback-health counters for this and the previous session, device details and
 * the health-report queue.
 *
 * [onBack] returns to Settings.
 */
@Composable
fun DiagnosticsScreen(
    prefs: Prefs,
    client: XtreamClient,
    telemetry: Telemetry,
    onBack: () -> Unit = {}
) {
    // The scope belongs to this composition, so a test or flush still running when the screen
    // leaves composition is cancelled with it.
    val scope = rememberCoroutineScope()
    val firstFocus = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a node, so runCatching keeps a
    // failed initial focus from crashing the screen.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    // Set while a connection test is in flight, and used both to ignore repeat presses and to
    // relabel the button.
    var testing by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<String?>(null) }
    var refreshTick by remember { mutableIntStateOf(0) } // bumps to re-read prefs and telemetry counts

    Column(
        Modifier
            .fillMaxSize()
            .padding(48.dp)
            .verticalScroll(rememberScrollState())
    ) {
        ScreenTitle("Diagnostics", "Connection & playback health")

        Spacer(Modifier.height(28.dp))
        Text("Connection", color = brandSky, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("Server: ${prefs.serverUrl}", color = textWhite, fontSize = 16.sp)
        if (prefs.effectiveServerUrl.isNotBlank()) {
            Text("Discovered endpoint: ${prefs.effectiveServerUrl}", color = textDim, fontSize = 14.sp)
        }
        Text("Signed in as: ${prefs.username}", color = textDim, fontSize = 15.sp)

        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The early return stops a second press from starting an overlapping test while the
            // first is still running.
            FocusableRow(
                modifier = Modifier.focusRequester(firstFocus),
                onClick = {
                    if (testing) return@FocusableRow
                    testing = true
                    testResult = "Testing…"
                    scope.launch {
                        // elapsedRealtime is monotonic, so the measured time is unaffected by
                        // wall-clock changes; it covers the whole authenticateSaved call,
                        // including any retries inside it.
                        val t0 = SystemClock.elapsedRealtime()
                        // Any exception thrown by the sign-in is turned into null here, which
                        // selects the generic no-connection message rather than the NetworkError
                        // text.
                        val r = runCatching { client.authenticateSaved() }.getOrNull()
                        val elapsed = SystemClock.elapsedRealtime() - t0
                        testing = false
                        // For example, a Failed result after 340 ms shows "Server answered in 340
                        // ms, but the login was not accepted…".
                        testResult = when (r) {
                            is AuthResult.Success ->
                                "Connected — login OK in ${elapsed} ms. This is how fast the server answers from this TV."
                            is AuthResult.Failed ->
                                "Server answered in ${elapsed} ms, but the login was not accepted. Check the username/password in Settings."
                            is AuthResult.NetworkError ->
                                "Could not reach the server in ${elapsed} ms. ${r.detail}"
                            null ->
                                "Could not reach the server. Check this TV's internet connection."
                        }
                        // Re-keys the remembered sign-in error, its timestamp and the
                        // queued-report count so they are read again after the attempt.
                        refreshTick++
                    }
                }
            ) { Text(if (testing) "Testing…" else "Test server connection", color = textWhite, fontSize = 17.sp, fontWeight = FontWeight.Medium) }
            FocusableRow(onClick = {
                // Force a send attempt now, then refresh the counts.
                scope.launch {
                    // The counts are re-read only after flush returns, so the queue total reflects
                    // the finished send attempt.
                    telemetry.flush()
                    refreshTick++
                }
            }) { Text("Send queued playback reports now", color = textWhite, fontSize = 17.sp, fontWeight = FontWeight.Medium) }
        }
        // The message stays hidden until the first test press and then keeps the latest outcome
        // until the screen is recreated.
        if (testResult != null) {
            Text(
                testResult!!,
                modifier = Modifier.padding(top = 12.dp),
                color = brandOrangeHi,
                fontSize = 16.sp
            )
        }
        // Keyed on refreshTick so prefs are read once per refresh instead of on every
        // recomposition.
        val lastAuthError = remember(refreshTick) { prefs.lastAuthError }
        val lastAuthErrorAt = remember(refreshTick) { prefs.lastAuthErrorAt }
        if (lastAuthError.isNotBlank()) {
            // A timestamp of zero or below counts as unknown, and the parentheses are dropped,
            // giving "Last sign-in problem: <error>".
            val whenLabel = if (lastAuthErrorAt > 0) {
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(lastAuthErrorAt))
            } else ""
            Text(
                "Last sign-in problem" + (if (whenLabel.isNotBlank()) " ($whenLabel)" else "") + ": $lastAuthError",
                modifier = Modifier.padding(top = 10.dp),
                color = textDim,
                fontSize = 14.sp
            )
        }

        Spacer(Modifier.height(26.dp))
        Text("Playback health", color = brandSky, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(
            "This session so far: ${telemetry.streamsWatched} stream(s) started, " +
                "${telemetry.stallCount} buffering stall(s), ${formatDuration(telemetry.stallTimeMs)} total stall time, " +
                "${telemetry.errorCount} error(s).",
            color = textWhite,
            fontSize = 16.sp
        )
        // The previous-session line appears only when the stored stream count is non-negative and
        // the end time is positive.
        if (prefs.lastSessionStreams >= 0 && prefs.lastSessionEndedAt > 0) {
            val ended = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(prefs.lastSessionEndedAt))
            Text(
                "Last session (ended $ended): ${prefs.lastSessionStreams} stream(s), " +
                    "${prefs.lastSessionStalls} stall(s), ${formatDuration(prefs.lastSessionStallMs)} total stall time.",
                color = textDim,
                fontSize = 15.sp
            )
        }

        Spacer(Modifier.height(26.dp))
        Text("Device & app", color = brandSky, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("VellaLix Player v1.6.0 (build 7)", color = textWhite, fontSize = 16.sp)
        Text("Device: ${deviceLabel()}", color = textWhite, fontSize = 16.sp)
        Text("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})", color = textWhite, fontSize = 16.sp)
        Text(
            // refreshTick in the key keeps the queued-report count current without a polling loop.
            "Health reports: ${remember(refreshTick) { telemetry.pendingCount() }} queued · sending to ${prefs.effectiveTelemetryUrl().ifBlank { "(not set)" }}",
            color = textDim,
            fontSize = 14.sp
        )

        Spacer(Modifier.height(20.dp))
        FocusableRow(onClick = onBack) { Text("← Back to Settings", color = textWhite, fontSize = 17.sp, fontWeight = FontWeight.Medium) }

        Spacer(Modifier.height(8.dp))
        HintBar("Back key = Settings")
    }
}

/**
 * Builds a readable device name from manufacturer and model and avoids repeating the maker. For
 * example, "Maker" with "Maker X1" gives "Maker X1", and "Maker" with "X1" gives "Maker X1". A
 * blank model falls back to the manufacturer, or to "Unknown device" when both are blank.
 */
private fun deviceLabel(): String {
    val man = Build.MANUFACTURER?.trim().orEmpty()
    val model = Build.MODEL?.trim().orEmpty()
    return when {
        model.isBlank() -> man.ifBlank { "Unknown device" }
        man.isBlank() || model.startsWith(man, ignoreCase = true) -> model
        else -> "$man $model"
    }
}

/**
 * Formats milliseconds with whole seconds truncated. For example, 999 gives "999 ms", 1500 gives
 * "1 s", and 125000 gives "2 min 5 s". Any value under 1000, including a negative one, stays in
 * milliseconds.
 */
private fun formatDuration(ms: Long): String {
    if (ms < 1000) return "$ms ms"
    val s = ms / 1000
    return if (s < 60) "$s s" else "${s / 60} min ${s % 60} s"
}
