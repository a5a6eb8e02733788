package com.vellalix.player

import com.vellalix.player.data.EpgStore
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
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
            assertTrue(File(app.context.filesDir, "catalog").list()!!.isEmpty())
            assertFalse(EpgStore(app.context).hasData())
            app.back()
            app.click("Live TV")
            app.waitForText("Morning Headlines")
            app.waitUntil("the guide's second download") { app.requestsFor("/xmltv.php") == 2 }
            assertEquals(2, app.requestsFor("action=get_live_categories"))
            app.back()

            app.click("Settings")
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
        for (feed in listOf("/no-feed.json", "/app-update.json", "/xmltv.php")) {
            AppDriver().use { app ->
                app.panel.setUpdate(JSONObject().put("versionCode", 7).put("versionName", "1.6.0").put("apkUrl", "{base}/old.apk"))
                app.signedIn().prefs.updateUrl = app.panel.baseUrl() + feed
                app.start("Signed in as demo")
                app.waitUntil("the feed to be read") { app.requestsFor(feed) > 0 }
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
}
