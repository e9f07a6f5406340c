/*
 * Exercises the link feature: a LocalRemoteControlServer started on loopback is probed with real
 * HTTP requests through the http helper, and LINK is tapped with no Wi-Fi. DeviceSetup (order 0)
 * runs before the compose rule (order 1), so the keystore provider and camera permission are in
 * place when MainActivity launches. Each server test stops the server in finally, so a failed
 * assertion leaves no port or thread behind.
 */
package com.velletix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LinkDeviceTest {
    @get:Rule(order = 0)
    val device = DeviceSetup()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun theRemoteServerChecksThePairingTokenAndTheCommands() {
        val received = mutableListOf<RemoteCommand>()
        // Records each parsed command and answers success, so the test can compare what arrived
        // with what was sent.
        val server = LocalRemoteControlServer(compose.activity) { received += it; RemoteCommandResult(true, null) }
        try {
            val link = server.start("127.0.0.1", "http://127.0.0.1:8889/live/goosecam/whep")
            val base = link.substringBefore("?")
            // token is the whole query, such as token=<value>, so it is appended unchanged after
            // each API path's ?.
            val token = link.substringAfter("?")
            val page = http(link)
            assertEquals(200, page.first)
            assertTrue(page.second.contains("/api/state"))
            assertEquals(403, http(base).first)
            assertEquals(403, http("$base?token=wrong").first)
            assertEquals("http://127.0.0.1:8889/live/goosecam/whep", JSONObject(http("${base}api/state?$token").second).getString("whepUrl"))

            assertEquals(200, http("${base}api/command?$token", """{"action":"map","region":"play","corners":[[0,0],[1,0],[1,1],[0,1]]}""").first)
            assertEquals(listOf(RemoteCommand("map", null, "play", listOf(0f to 0f, 1f to 0f, 1f to 1f, 0f to 1f))), received)
            assertEquals(400, http("${base}api/command?$token", """{"action":"mode","mode":"chess"}""").first)
            // Still one, so the refused chess mode never reached the callback.
            assertEquals(1, received.size)
        } finally {
            server.stop()
        }
    }

    @Test
    fun startingTheRemoteServerAgainEndsTheEarlierAcceptLoops() {
        val server = LocalRemoteControlServer(compose.activity) { RemoteCommandResult(true, null) }
        try {
            // A restart can find the port still held by the loop that it has just closed; that one is skipped.
            repeat(20) { runCatching { server.start("127.0.0.1", "") } }
            // Gives the closed loops time to end before threads named goosecam-remote-http are
            // counted; at most one, from the latest start, may remain.
            Thread.sleep(500)
            assertTrue(Thread.getAllStackTraces().keys.count { it.name == "goosecam-remote-http" } <= 1)
        } finally {
            server.stop()
        }
    }

    @Test
    fun withNoWifiLinkDeviceSaysToConnect() {
        // With no Wi-Fi in the test runtime, LINK is expected to show the connect hint instead of
        // a link.
        compose.onNodeWithText("LINK", substring = true).performClick()
        compose.waitForText("Connect the phone to Wi-Fi or start its hotspot, then try again.")
    }
}
