/*
 * Drives the live TV guide through AppDriver: opening it from home, browsing categories, moving
 * the time window, starring a channel and showing load errors. Each test waits on texts the screen
 * shows and on requests the stub panel logged, such as the stream URL that a play sends. Two tests
 * use AppDriver.show to mount a single screen on its own, so they can pass in callbacks and state
 * directly instead of routing through MainActivity.
 */
package com.vellalix.player

import android.view.KeyEvent
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import com.vellalix.player.data.Category
import com.vellalix.player.data.Channel
import com.vellalix.player.data.EpgStore
import com.vellalix.player.data.XtreamClient
import com.vellalix.player.ui.CategoriesScreen
import com.vellalix.player.ui.CategoryChannelsRoute
import com.vellalix.player.ui.FocusableRow
import java.text.SimpleDateFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    /**
     * The guide only counts as loaded once a programme title from the XMLTV appears. The category
     * names alone don't prove that the EPG arrived.
     */
    private fun AppDriver.openGuide() {
        signedIn().start("Signed in as demo")
        click("Live TV")
        // A programme from the panel's XMLTV, drawn in the grid once the guide is in.
        waitForText("Morning Headlines")
    }

    @Test
    fun guideShowsTheCategoriesAndProgrammesAndOkPlays() {
        AppDriver().use { app ->
            app.openGuide()
            // The XMLTV request carries the demo/demo123 credentials that signedIn saved.
            assertTrue(app.panel.requests().any { it.startsWith("GET /xmltv.php?username=demo&password=demo123") })
            assertTrue(app.has("Kids"))
            assertTrue(app.shown("Back = Home"))
            app.waitForText("No guide info — OK to watch") // Weather Now has no EPG id
            app.click("Sports")
            app.waitForText("Live Football")
            app.click("News")
            app.focus("Morning Headlines")
            app.waitForText("LIVE")
            app.click("Morning Headlines")
            // The info bar shows the channel number and name. The stream prefix stops at the dot,
            // so any file extension the app picks for stream 101 passes.
            app.waitForText("1  •  VL News 24")
            app.waitForStream("/live/demo/demo123/101.")
            app.back()
            app.waitForText("TV Guide")
        }
    }

    @Test
    fun timeButtonsMoveTheWindow() {
        AppDriver().use { app ->
            app.openGuide()
            // The guide's day header is matched in this pattern. Tomorrow must show the date one
            // day (86 400 000 ms) ahead and move the window to start at midnight.
            val day = SimpleDateFormat("EEE, MMM d", Locale.US)
            val today = day.format(System.currentTimeMillis())
            app.click("Tomorrow")
            app.waitForText(day.format(System.currentTimeMillis() + 86_400_000L))
            app.waitForText("12:00 AM") // the window starts at midnight
            app.click("Now")
            app.waitForText(today)
            app.waitForText("Morning Headlines")
            app.click("◀ 2h")
            // Going back two hours pushes Business Hour, the next programme, out of the window, so
            // its title must vanish. Going forward again must bring it back.
            app.waitUntil("the earlier window") { !app.has("Business Hour") }
            app.click("2h ▶")
            app.waitForText("Business Hour")
        }
    }

    @Test
    fun rightArrowStarsAChannelAndFavoritesPlaysIt() {
        AppDriver().use { app ->
            app.openGuide()
            app.click("Channel List")
            app.waitForText("Now: Morning Headlines")
            assertFalse(app.has("★"))
            app.focus("Now: Morning Headlines")
            // Right arrow on the focused channel row must draw the star and record stream 101 as a
            // favourite in Prefs. The Favorites screen then lists and plays it.
            app.key(KeyEvent.KEYCODE_DPAD_RIGHT)
            app.waitForText("★")
            assertTrue(app.prefs.isFavorite("101"))
            app.back()
            app.click("Favorites")
            app.waitForText("VL News 24")
            assertTrue(app.shown("OK = Watch"))
            app.click("VL News 24")
            app.waitForText("1  •  VL News 24")
            app.waitForStream("/live/demo/demo123/101.")
        }
    }

    @Test
    fun okOnAFocusedRowClicksItAndKeepsItsRing() {
        AppDriver().use { app ->
            var clicks = 0
            app.show {
                val focus = remember { FocusRequester() }
                LaunchedEffect(Unit) { focus.requestFocus() }
                // The ring flag is written into the row's text, so the semantics tree shows
                // whether the focus ring is drawn. DPAD_CENTER must count exactly one click and
                // leave the ring showing.
                FocusableRow(Modifier.focusRequester(focus), onClick = { clicks++ }) { ring -> Text(if (ring) "Row (ring)" else "Row") }
            }
            app.waitForText("Row (ring)")
            app.key(KeyEvent.KEYCODE_DPAD_CENTER)
            assertEquals(1, clicks)
            assertTrue(app.has("Row (ring)"))
        }
    }

    @Test
    fun guideShowsItsErrorWhenThePanelFails() {
        AppDriver().use { app ->
            app.signedInToAFailingPanel()
            app.start("Signed in as demo")
            app.click("Live TV")
            app.waitForText("Couldn't load the channel guide. Check your connection.")
        }
    }

    @Test
    fun categoriesScreenOpensChannelsAndRetriesAfterAnError() {
        AppDriver().use { app ->
            app.signedInToAFailingPanel()
            val client = XtreamClient(app.context, app.prefs)
            val epg = EpgStore(app.context)
            // This is Compose state, so setting it from the categories callback recomposes the
            // content into that category's channel list. played is a plain var because only the
            // test reads it.
            var opened by mutableStateOf<Category?>(null)
            var played: Channel? = null
            app.show {
                val cat = opened
                if (cat == null) CategoriesScreen(client, epg) { opened = it }
                else CategoryChannelsRoute(client, cat, app.prefs, epg) { list, i -> played = list[i] }
            }
            app.waitForText("Couldn't load the channel guide. Check your connection.")
            // Pointing the server back at the panel before Retry lets the second load succeed. The
            // click on Match Day must then hand the channel with stream id 202 to the play
            // callback.
            app.prefs.serverUrl = app.panel.baseUrl()
            app.click("Retry")
            app.click("Sports")
            app.waitForText("Sports One")
            app.click("Match Day")
            assertEquals("202", played?.streamId)
        }
    }
}
