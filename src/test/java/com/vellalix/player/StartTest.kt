package com.vellalix.player

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun homeAfterSplashWithStoredUser() = AppDriver().use { app ->
        app.signedIn().start("Signed in as demo")
        assertFalse(app.has("Sign in to VellaLix"))
    }

    @Test
    fun splashThenLoginWithoutStoredUser() = AppDriver().use { app ->
        app.launch()
        // The splash: the logo alone, no form yet.
        assertTrue(app.has("VellaLix"))
        assertFalse(app.has("Sign in to VellaLix"))
        app.waitForText("Sign in to VellaLix")
    }
}
