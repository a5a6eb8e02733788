package com.vellalix.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private fun AppDriver.signInAs(server: String, user: String, pass: String) {
        start("Sign in to VellaLix")
        type("Server address (leave as is)", server)
        type("Username", user)
        type("Password", pass)
        click("Sign in")
    }

    @Test
    fun signInGoesHomeAndStoresTheLogin() = AppDriver().use { app ->
        app.signInAs(app.panel.baseUrl(), "demo", "demo123")
        app.waitForText("Signed in as demo")
        assertEquals(app.panel.baseUrl(), app.prefs.serverUrl)
        assertEquals("demo", app.prefs.username)
        assertEquals("demo123", app.prefs.password)
        assertEquals(app.panel.baseUrl(), app.prefs.effectiveServerUrl)
    }

    @Test
    fun wrongPasswordShowsThePanelsAnswer() = AppDriver().use { app ->
        app.signInAs(app.panel.baseUrl(), "demo", "nope")
        app.waitForText("Login failed — check your username and password.")
        assertFalse(app.has("Signed in as"))
        assertFalse(app.prefs.hasCredentials)
    }

    @Test
    fun nothingListeningShowsCantReachWithItsDetail() = AppDriver().use { app ->
        app.signInAs("127.0.0.1:${app.closedPort()}", "demo", "demo123")
        app.waitForText("The server refused the connection.")
        app.waitForText("No answer at")
        assertTrue(app.prefs.lastAuthError.startsWith("No answer at"))
        assertFalse(app.prefs.hasCredentials)
    }

    @Test
    fun expiredAndDisabledAccountsStayOut() {
        AppDriver().use { app ->
            app.signInAs(app.panel.baseUrl(), "lapsed", "lapsed123")
            app.waitForText("This account has expired. Contact your reseller to renew.")
            assertFalse(app.prefs.hasCredentials)
        }
        AppDriver().use { app ->
            app.signInAs(app.panel.baseUrl(), "blocked", "blocked123")
            app.waitForText("This account is disabled. Contact your reseller.")
            assertFalse(app.prefs.hasCredentials)
        }
    }

    @Test
    fun signOutReturnsToLogin() = AppDriver().use { app ->
        app.signedIn().start("Signed in as demo")
        app.click("Settings")
        app.click("Sign out")
        app.waitForText("Signed out.")
        app.waitForText("Sign in to VellaLix")
        assertEquals("", app.prefs.username)
        assertEquals("", app.prefs.password)
    }

    @Test
    fun homeTilesOpenTheirScreensAndBackFollowsTheRules() = AppDriver().use { app ->
        app.signedIn().start("Signed in as demo")
        for ((tile, shown) in listOf("Live TV" to "TV Guide", "Movies" to "Action", "Series" to "Crime",
                "Favorites" to "No channels here yet.", "Settings" to "App updates")) {
            app.click(tile)
            app.waitForText(shown)
            if (tile == "Settings") {
                app.click("Open diagnostics")
                app.waitForText("Connection & playback health")
                app.back()
                app.waitForText("App updates")
            }
            app.back()
            app.waitForText("Signed in as demo")
        }
    }
}
