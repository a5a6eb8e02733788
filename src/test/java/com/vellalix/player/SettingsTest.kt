/*
 * Tests the settings and diagnostics screens, the startup update prompt and the report queue. Most
 * tests drive MainActivity through AppDriver against the stub panel and check both the screen's
 * messages and the panel's request log, counted with requestsFor. The last test skips the UI. It
 * runs two Telemetry.flushQueue calls at once against a local HttpServer that holds each upload
 * until a latch opens, and checks that every queued report arrives once and the queue file is
 * removed.
 */
package com.vellalix.player

import com.sun.net.httpserver.HttpServer
import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.Prefs
import com.vellalix.player.data.Telemetry
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * The part is matched anywhere in the logged line, so it can be a path or a query parameter.
     */
    private fun AppDriver.requestsFor(part: String) = panel.requests().count { part in it }

    @Test
    fun settingsSaveRefreshCheckForUpdatesAndSendReports() {
        AppDriver().use { app ->
            app.signedIn().start("Signed in as demo")
            app.click("Live TV")
            app.waitForText("Morning Headlines")
            app.back()
            app.click("Settings")
            app.click("Save server address")
            app.waitForText("Saved.")
            app.click("Refresh channel data")
            app.waitForText("Channel data cleared — it will reload next time you open Live TV.")
            // Refreshing empties the catalog directory and the EPG cache. Opening Live TV again
            // must therefore fetch the categories and the XMLTV a second time, as the counts of 2
            // below check.
            assertTrue(File(app.context.filesDir, "catalog").list()!!.isEmpty())
            assertFalse(EpgStore(app.context).hasData())
            app.back()
            app.click("Live TV")
            app.waitForText("Morning Headlines")
            app.waitUntil("the guide's second download") { app.requestsFor("/xmltv.php") == 2 }
            assertEquals(2, app.requestsFor("action=get_live_categories"))
            app.back()

            app.click("Settings")
            // The feed is set through the text field, replacing the missing feed AppDriver sets by
            // default. Download update must then start an activity on the panel's APK URL.
            app.type("Update manifest URL (from the provider)", app.panel.baseUrl() + "/app-update.json")
            app.click("Check for updates")
            app.waitForText("Version 1.7.0 is available.")
            app.click("Download update")
            assertEquals(app.panel.baseUrl() + "/downloads/vellalix-1.7.0.apk", app.lastStartedUrl())
            app.type("Reports URL", app.panel.baseUrl() + "/telemetry")
            app.click("Save report URL")
            assertEquals(app.panel.baseUrl() + "/telemetry", app.prefs.telemetryUrl)
            app.click("Send reports now")
            app.waitForText("Reports sent.")
            assertTrue("app_start" in app.reportTypes())
            assertTrue(app.pendingReports().isEmpty())
            app.click("Open diagnostics")
            app.waitForText("Connection & playback health")
        }
    }

    @Test
    fun diagnosticsTestsTheConnection() {
        AppDriver().use { app ->
            app.signedIn().start("Signed in as demo")
            app.click("Settings")
            app.click("Open diagnostics")
            app.click("Test server connection")
            app.waitForText("Connected — login OK in")
            // A wrong password still reaches the server, so only the login is refused. After that,
            // both the saved and the effective address point at a port nothing listens on, so the
            // connection itself fails.
            app.prefs.password = "wrong"
            app.click("Test server connection")
            app.waitForText("but the login was not accepted")
            val nowhere = "http://127.0.0.1:${app.closedPort()}"
            app.prefs.serverUrl = nowhere
            app.prefs.effectiveServerUrl = nowhere
            app.click("Test server connection")
            app.waitForText("Could not reach the server in")
            app.waitForText("Last sign-in problem")
        }
    }

    @Test
    fun anEndedSessionIsStoredUploadedAndShownNextTime() {
        AppDriver().use { app ->
            app.signedIn().start("Signed in as demo")
            app.click("Favorites")
            app.back()
            // Finishing the activity ends the session. Prefs must record zero streams and an end
            // time, the session_summary report must reach the panel, and diagnostics on the next
            // launch must show that session.
            app.finish()
            assertEquals(0, app.prefs.lastSessionStreams)
            assertTrue(app.prefs.lastSessionEndedAt > 0)
            app.waitUntil("the session's reports") { "session_summary" in app.panel.telemetryBatches().toString() }
            app.start("Signed in as demo")
            app.click("Settings")
            app.click("Open diagnostics")
            app.waitForText("Last session (ended")
        }
    }

    @Test
    fun updatePromptOncePerSessionWhenTheFeedIsNewer() {
        AppDriver().use { app ->
            app.signedIn().prefs.updateUrl = app.panel.baseUrl() + "/app-update.json"
            // After Install closes the prompt, going to Settings and back must not prompt again.
            // The feed must also have been fetched only once.
            app.start("Update available")
            assertTrue(app.has("Version 1.7.0 is ready.") && app.has("Faster guide loading."))
            app.click("Install")
            assertEquals(app.panel.baseUrl() + "/downloads/vellalix-1.7.0.apk", app.lastStartedUrl())
            app.waitUntil("the prompt to close") { !app.has("Update available") }
            app.click("Settings")
            app.back()
            app.waitForText("Signed in as demo")
            assertFalse(app.has("Update available"))
            assertEquals(1, app.requestsFor("/app-update.json"))
        }
    }

    @Test
    fun noPromptWhenTheFeedIsMissingOlderOrUnreadable() {
        // Each feed must leave no prompt: one the panel lacks, the real feed after setUpdate gives
        // it versionCode 7 (1.6.0), and the XMLTV response, which is not a JSON feed.
        for (feed in listOf("/no-feed.json", "/app-update.json", "/xmltv.php")) {
            AppDriver().use { app ->
                app.panel.setUpdate(JSONObject().put("versionCode", 7).put("versionName", "1.6.0").put("apkUrl", "{base}/old.apk"))
                app.signedIn().prefs.updateUrl = app.panel.baseUrl() + feed
                app.start("Signed in as demo")
                app.waitUntil("the feed to be read") { app.requestsFor(feed) > 0 }
                // Extra idles give a prompt that would follow the fetch time to appear, before the
                // test asserts that none did.
                repeat(10) { app.idle() }
                assertFalse(feed, app.has("Update available"))
            }
        }
    }

    @Test
    fun aFailedReportUploadKeepsTheReportsQueued() {
        AppDriver().use { app ->
            app.signedIn().prefs.telemetryUrl = "http://127.0.0.1:${app.closedPort()}/telemetry"
            app.start("Signed in as demo")
            app.click("Settings")
            app.click("Send reports now")
            app.waitForText("Couldn't send the reports; they stay queued and go with the next upload.")
            assertTrue(app.pendingReports().any { "app_start" in it })
            app.type("Reports URL", app.panel.baseUrl() + "/telemetry")
            app.click("Save report URL")
            app.click("Send reports now")
            app.waitForText("Reports sent.")
            assertTrue(app.pendingReports().isEmpty())
            assertTrue("app_start" in app.reportTypes())
        }
    }

    @Test
    fun twoSendsAtOnceSendEachReportOnce() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = Prefs(context)
        val queue = File(context.filesDir, "telemetry-pending.jsonl")
        queue.writeText((0 until 5).joinToString("") { "{\"type\":\"old-$it\"}\n" })
        HeldReportsUrl().use { url ->
            prefs.telemetryUrl = url.address
            runBlocking(Dispatchers.IO) {
                // Both flushes start together. The server holds the first post, and the 200 ms
                // delay gives the second flush time to post as well. The app_start report written
                // meanwhile must go out later, not be lost. Received types are sorted, so arrival
                // order doesn't matter.
                val sending = List(2) { async { Telemetry.flushQueue(context, prefs) } }
                while (url.posts.get() == 0) delay(10)
                delay(200) // time for the other send to post too, if it doesn't wait
                // A report written while the first batch is in flight.
                Telemetry(context, prefs).appStart().join()
                url.open.countDown()
                sending.awaitAll()
            }
            assertEquals(listOf("app_start", "old-0", "old-1", "old-2", "old-3", "old-4"), url.received.sorted())
            assertFalse(queue.exists())
        }
    }

    /** A reports URL on this machine that answers each batch only once [open] is counted down. */
    private class HeldReportsUrl : AutoCloseable {
        val open = CountDownLatch(1)
        val posts = AtomicInteger()
        val received: MutableList<String> = Collections.synchronizedList(mutableListOf())
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            executor = Executors.newCachedThreadPool()
            createContext("/telemetry") { ex ->
                val events = JSONObject(ex.requestBody.readBytes().decodeToString()).getJSONArray("events")
                posts.incrementAndGet()
                // Each handler blocks on the latch for up to ten seconds before recording types
                // and answering 200 with no body. That keeps a send in flight while the test acts,
                // and the cached pool lets several posts wait at once.
                open.await(10, TimeUnit.SECONDS)
                (0 until events.length()).forEach { received += events.getJSONObject(it).getString("type") }
                ex.sendResponseHeaders(200, -1)
                ex.close()
            }
            start()
        }
        val address = "http://127.0.0.1:${server.address.port}/telemetry"

        override fun close() = server.stop(0)
    }
}
