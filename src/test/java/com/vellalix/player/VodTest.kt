package com.vellalix.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VodTest {
    @Test
    fun movieDetailPlaysTheMovieAndBackWalksUp() {
        AppDriver().use { app ->
            app.signedIn().start("Signed in as demo")
            app.click("Movies")
            app.waitForText("2 categories")
            assertTrue(app.shown("OK = Open category"))
            app.click("Action")
            app.waitForText("2 titles")
            assertTrue(app.shown("OK = Details & play"))
            app.click("The Long Road")
            app.waitForText("Category: Action")
            assertTrue(app.has("Movie") && app.has("Rating: 7.4"))
            app.click("▶  Play")
            app.waitForStream("/movie/demo/demo123/5001.mp4")
            for (shown in listOf("Category: Action", "2 titles", "2 categories", "Signed in as demo")) {
                app.back()
                app.waitForText(shown)
            }
        }
    }

    @Test
    fun seriesDetailListsItsEpisodesAndPlaysOne() {
        AppDriver().use { app ->
            app.signedIn().start("Signed in as demo")
            app.click("Series")
            app.click("Crime")
            app.click("Harbor Lights")
            app.waitForText("3 episodes available below.")
            app.click("12Low Tide") // season 1, episode 2
            app.waitForStream("/series/demo/demo123/70012.mkv")
            app.back()
            app.back()
            app.back()
            app.click("Comedy")
            app.click("Office Hours")
            app.waitForText("so this title plays directly.")
            app.click("▶  Play")
            app.waitForStream("/series/demo/demo123/7002.mp4")
        }
    }

    @Test
    fun theCatalogIsCachedAndAFailedLoadOffersRetry() {
        AppDriver().use { app ->
            app.signedInToAFailingPanel()
            app.start("Signed in as demo")
            app.click("Movies")
            app.waitForText("Couldn't load categories. Check your connection.")
            app.prefs.serverUrl = app.panel.baseUrl()
            app.click("Retry")
            app.waitForText("Action")
            app.back()
            app.click("Movies")
            app.waitForText("Drama")
            assertEquals(1, app.panel.requests().count { it.startsWith("GET /player_api.php") && "action=get_vod_categories" in it })
        }
    }
}
