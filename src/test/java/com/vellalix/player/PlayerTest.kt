/*
 * Plays a live channel and a movie end to end through AppDriver. It checks what the player shows
 * and which stream URLs and playback reports reach the stub panel. The zap loop notes how many
 * stream requests exist before each key, so only a request made after that key counts. The
 * failing-title test polls in 500 ms steps while the player's retries run out.
 */
package com.vellalix.player

import android.view.KeyEvent
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    @Test
    fun playsZapsAndShowsTheInfoBar() {
        AppDriver().use { app ->
            app.signedIn().start("Signed in as demo")
            app.click("Live TV")
            app.waitForText("Morning Headlines")
            app.click("VL News 24")
            app.waitForStream("/live/demo/demo123/101.")
            app.waitForText("1  •  VL News 24")
            assertTrue(app.has("Now: Morning Headlines") && app.has("Next: Business Hour"))
            // Each step gives a key, the info bar text it must bring up and the stream id it must
            // request. Up from channel 1 goes to 2 and down returns to 1. Down again wraps to
            // channel 3, and channel up from 3 wraps back to 1.
            for ((key, shown, id) in listOf(Triple(KeyEvent.KEYCODE_DPAD_UP, "2  •  World Report", 102),
                    Triple(KeyEvent.KEYCODE_DPAD_DOWN, "1  •  VL News 24", 101),
                    Triple(KeyEvent.KEYCODE_DPAD_DOWN, "3  •  Weather Now", 103), // wraps to the last
                    Triple(KeyEvent.KEYCODE_CHANNEL_UP, "1  •  VL News 24", 101))) { // and to the first
                // drop(asked) skips requests made before this key. Without it, a repeated id such
                // as 101 would match the earlier request at once.
                val asked = app.streamRequests().size
                app.key(key)
                app.waitForText(shown)
                app.waitUntil("stream $id") { app.streamRequests().drop(asked).any { "/live/demo/demo123/$id." in it } }
            }
            // The bar hides by itself, and a key brings it back.
            app.waitUntil("the info bar to hide") { !app.has("VL News 24") }
            app.key(KeyEvent.KEYCODE_DPAD_CENTER)
            app.waitForText("1  •  VL News 24")
            // Reports go to the panel once 20 are pending: each zap starts a stream.
            repeat(20) { app.key(KeyEvent.KEYCODE_DPAD_UP) }
            app.waitUntil("a report batch") { app.panel.telemetryBatches().isNotEmpty() }
            app.back()
            app.waitForText("TV Guide")
        }
    }

    @Test
    fun aTitleThatKeepsFailingFallsBackRetriesAndSaysSo() {
        AppDriver().use { app ->
            app.signedIn().start("Signed in as demo")
            app.click("Movies")
            app.click("Action")
            app.click("Night Train") // no advertised extension
            app.click("▶  Play")
            app.waitForStream("/movie/demo/demo123/5002.")
            // With no extension advertised, the player first asks for some URL and then falls back
            // to .mkv, which it keeps retrying. The test wants at least four .mkv requests but no
            // more than three reconnect reports.
            app.waitForStream("/movie/demo/demo123/5002.mkv")
            app.waitUntil("the retries to run out", stepMs = 500) { app.has("This title isn't playing right now. Try another one.") }
            assertTrue(app.streamRequests().count { it.endsWith("5002.mkv") } >= 4)
            val types = app.reportTypes()
            assertTrue(types.containsAll(listOf("stream_start", "reconnect", "playback_error")))
            assertFalse(types.count { it == "reconnect" } > 3)
            app.back()
            app.waitForText("Category: Action")
        }
    }
}
