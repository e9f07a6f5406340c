/*
 * Tests going live on YouTube against a local API object that accepts only channel-token, whose
 * base URL reaches the app through the goosecam.youtube.api property. Each test sets
 * goosecam.youtube.token and then taps YOUTUBE LIVE. @After closes the API and clears the token
 * property, so no test sees another test's state.
 */
package com.velletix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import standin.youtube.YouTubeLiveApiStandIn

@RunWith(AndroidJUnit4::class)
class YouTubeLiveTest {
    @get:Rule(order = 0)
    val device = DeviceSetup()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Runs while the test instance is built, so the property is set before the rules launch
     * MainActivity.
     */
    private val youtube = YouTubeLiveApiStandIn(setOf("channel-token")).also {
        System.setProperty("goosecam.youtube.api", it.baseUrl)
    }

    @After
    fun stopYouTube() {
        youtube.close()
        System.clearProperty("goosecam.youtube.token")
    }

    private fun goLiveWith(token: String) {
        System.setProperty("goosecam.youtube.token", token)
        compose.onNodeWithText("YOUTUBE LIVE").performClick()
    }

    @Test
    fun goingLiveEndsLiveOnYouTubeAndStoppingCompletesTheBroadcast() {
        goLiveWith("channel-token")
        compose.waitForText("LIVE on YouTube · reframed camera output is streaming.")
        compose.onNodeWithText("END YOUTUBE LIVE").performClick()
        // Ending must leave exactly one broadcast, marked complete.
        compose.waitUntil(10_000) { youtube.broadcastStatuses.values.toList() == listOf("complete") }
        compose.waitForText("YOUTUBE LIVE")
    }

    @Test
    fun aRejectedTokenClearsTheConnectionAndAsksToConnectAgain() {
        // revoked-token is not in the accepted set, so the API refuses it.
        goLiveWith("revoked-token")
        compose.waitForText("YouTube access has expired. Tap YOUTUBE LIVE to connect again.")
        goLiveWith("channel-token")
        compose.waitForText("LIVE on YouTube")
    }

    @Test
    fun aStreamThatReportsAnErrorDoesNotGoLive() {
        // Makes the ingest report an error, so the broadcast is expected to stay off the air.
        youtube.ingestStatus = "error"
        goLiveWith("channel-token")
        compose.waitForText("YouTube did not go live: YouTube rejected the incoming stream.")
    }
}
