package com.vellalix.player

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.vellalix.player.data.Prefs
import com.vellalix.player.ui.ScreenBackground
import com.vellalix.player.ui.VellaLixTheme
import com.vellalix.stubs.StubPanel
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/**
 * Drives the app as a user does: MainActivity under Robolectric, against the stub panel, read
 * through the Compose semantics tree (what the screen shows) and the app's own Prefs.
 */
class AppDriver : AutoCloseable {
    val panel: StubPanel = StubPanel.start()
    val context = RuntimeEnvironment.getApplication()
    val prefs = Prefs(context)
    private var controller: ActivityController<out ComponentActivity>? = null
    val activity: ComponentActivity get() = controller!!.get()

    init {
        // Frames run only as a test lets the clock run, not in a spin while the splash animates.
        ShadowChoreographer.setPaused(true)
        // No update prompt unless a test asks for one: this feed is missing.
        prefs.updateUrl = panel.baseUrl() + "/no-feed.json"
    }

    fun signedIn(user: String = "demo", pass: String = "demo123") = apply { prefs.save(panel.baseUrl(), user, pass) }

    /** Signed in, but the server address leads to no panel (every player_api.php call fails). */
    fun signedInToAFailingPanel() = signedIn().apply { prefs.serverUrl = panel.baseUrl() + "/down" }

    fun launch() = apply {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
    }

    /** Shows one screen of the app on its own, as a screen MainActivity doesn't route to. */
    fun show(content: @Composable () -> Unit) = apply {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent { VellaLixTheme { ScreenBackground(content) } }
        idle()
    }

    /** Launches and waits past the splash for [text]. */
    fun start(text: String) = launch().apply { waitForText(text) }

    fun finish() {
        activity.finish()
        controller!!.pause().stop().destroy()
        idle()
    }

    /** The URL of the last activity the app started (a download or install link). */
    fun lastStartedUrl(): String? = shadowOf(context).nextStartedActivity?.dataString

    /** The types of the playback reports: those the panel got and those still queued. */
    fun reportTypes(): List<String> {
        val sent = panel.telemetryBatches().map { it.getJSONArray("events") }.flatMap { e -> (0 until e.length()).map(e::getJSONObject) }
        val queued = pendingReports().map { org.json.JSONObject(it) }
        return (sent + queued).map { it.getString("type") }
    }

    fun pendingReports(): List<String> =
        java.io.File(context.filesDir, "telemetry-pending.jsonl").takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() }.orEmpty()

    /**
     * Lets the main looper's clock run (frames, posted retries), then lays the screens out: with
     * nothing drawn under Robolectric, Compose would otherwise wait for a draw to measure.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        if (controller != null && !activity.isDestroyed) windows().flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
    }

    fun waitUntil(what: String, timeoutMs: Long = 20_000, stepMs: Long = 50, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle(stepMs)
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what; screen: ${texts()}; asked: ${panel.requests()}")
            Thread.sleep(20)
        }
    }

    fun waitForText(text: String) = waitUntil("\"$text\"") { has(text) }

    fun has(text: String) = texts().any { text in it }

    /** Whether [text] is on the screen with room to be seen, not squeezed to no height. */
    fun shown(text: String) = nodes().any { text in textOf(it) && it.size.height > 0 }

    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotEmpty() }

    fun click(text: String) = action(text, SemanticsActions.OnClick.name) { it.config[SemanticsActions.OnClick].action!!() }

    fun focus(text: String) = action(text, SemanticsActions.RequestFocus.name) { it.config[SemanticsActions.RequestFocus].action!!() }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) =
        action(label, SemanticsActions.SetText.name) { it.config[SemanticsActions.SetText].action!!(AnnotatedString(value)) }

    /** Presses a remote key on the screen's focused element. */
    fun key(code: Int) {
        val root = composeRoots(activity.window.decorView).first()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            root.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(KeyEvent(action, code)))
        }
        idle()
    }

    /** Waits until the panel was asked for a stream URL starting with [prefix]. */
    fun waitForStream(prefix: String) =
        waitUntil("a request for $prefix") { streamRequests().any { it.startsWith("GET $prefix") } }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    /** The stream URLs the panel was asked for, in order. */
    fun streamRequests() = panel.requests().filter { it.matches(Regex("GET /(live|movie|series)/.*")) }

    /** A port on this machine that nothing listens on. */
    fun closedPort(): Int = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }

    override fun close() {
        // Compose's main dispatcher outlives the test: its pending work must run before Robolectric
        // clears the looper, or it stays marked as scheduled and the next test's effects never run.
        // Closing the panel first ends the requests still in flight, whose coroutines then resume.
        if (controller != null && !activity.isDestroyed) finish()
        panel.close()
        val end = System.currentTimeMillis() + 500
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    /** Runs action [name] of the first element showing [text] (exactly, else in part) that has it. */
    private fun action(text: String, name: String, run: (SemanticsNode) -> Unit) {
        waitForText(text)
        val hits = nodes().filter { textOf(it) == text } + nodes().filter { text in textOf(it) }
        val target = hits.firstNotNullOfOrNull { hit ->
            generateSequence(hit) { it.parent }.firstOrNull { n -> n.config.any { it.key.name == name } }
        }
        run(target ?: throw AssertionError("\"$text\" has no $name"))
        idle()
    }

    private fun windows(): List<View> = listOfNotNull(activity.window.decorView,
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)

    private fun nodes(): List<SemanticsNode> =
        windows().flatMap(::composeRoots).flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun composeRoots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)

    private fun textOf(n: SemanticsNode): String =
        (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")
}
