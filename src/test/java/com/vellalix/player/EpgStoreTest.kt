/*
 * Checks EpgStore in two ways: how it turns XMLTV time stamps into epoch milliseconds, and how
 * refreshIfStale filters and caches the guide it downloads from the stub panel. The refresh test
 * counts the GET /xmltv.php requests the panel logged. A second refresh straight after the first
 * must download nothing. Backdating the cached nownext.json file past six hours must force a new
 * download.
 */
package com.vellalix.player

import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.XtreamClient
import java.io.File
import java.time.Instant
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpgStoreTest {
    @Test
    fun xmltvTimesApplyTheirOffset() {
        // The offset is taken off to reach UTC, so 20:15 at +0200 is 18:15 UTC and 20:15 at -0500
        // is 01:15 UTC the next day. A stamp with no offset is read as UTC, and an unreadable one
        // gives 0 instead of throwing.
        assertEquals(Instant.parse("2026-07-01T18:15:00Z").toEpochMilli(), EpgStore.parseXmltvTime("20260701201500 +0200"))
        assertEquals(Instant.parse("2026-07-02T01:15:00Z").toEpochMilli(), EpgStore.parseXmltvTime("20260701201500 -0500"))
        assertEquals(Instant.parse("2026-07-01T20:15:00Z").toEpochMilli(), EpgStore.parseXmltvTime("20260701201500"))
        assertEquals(0L, EpgStore.parseXmltvTime("not a time"))
    }

    @Test
    fun refreshKeepsWantedChannelsInTheWindowAtMostEverySixHours() {
        AppDriver().use { app ->
            app.signedIn()
            val url = XtreamClient(app.context, app.prefs).epgUrl()
            val store = EpgStore(app.context)
            fun downloads() = app.panel.requests().count { it.startsWith("GET /xmltv.php") }
            runBlocking { store.refreshIfStale(url, setOf("news24.vl", "sports1.vl")) }
            // The archive show (50 h ago) and channels nobody asked for are dropped.
            assertEquals(listOf("Morning Headlines", "Business Hour", "Global Desk"), store.programmes("news24.vl").map { it.title })
            assertTrue(store.programmes("world.vl").isEmpty())
            assertTrue(store.programmes("elsewhere.vl").isEmpty())
            // The panel writes +0200 times; airing now means start 30 minutes ago.
            val now = store.nowNext("news24.vl").first!!
            assertTrue(abs(System.currentTimeMillis() - 30 * 60_000L - now.start) < 120_000L)
            assertEquals("Business Hour", store.nowNext("news24.vl").second?.title)

            // This refresh runs right after the first one, so it falls inside the window, and
            // downloads() must still be 1.
            runBlocking { store.refreshIfStale(url, setOf("news24.vl")) }
            assertEquals(1, downloads())
            // Setting the file back seven hours makes the cache older than six hours, so the next
            // refresh counts as stale and must download a second time.
            File(app.context.filesDir, "epg/nownext.json").setLastModified(System.currentTimeMillis() - 7 * 3_600_000L)
            runBlocking { store.refreshIfStale(url, setOf("news24.vl")) }
            assertEquals(2, downloads())
        }
    }
}
