/*
 * Drives the app over a network link. Tapping LINK starts the pairing server, the link is read off
 * the screen, and commands are POSTed to its /api/command path while the screen and saved
 * preferences are checked. Each request runs on the IO dispatcher inside awaitOnMain, so the main
 * looper keeps being idled while the request is answered; a blocking call on the main thread would
 * leave main-thread work unrun.
 */
package com.velletix.app

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Runs in the network namespace that build/wifi-namespace/bin/java makes, with the MediaMTX stand-in as the
 * app's native server.
 */
@RunWith(AndroidJUnit4::class)
class LinkedOverWifiTest {
    @get:Rule(order = 0)
    val device = DeviceSetup()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun thePairedPageDrivesTheCamera() {
        // Set before LINK is tapped, so the native server that the link starts is looked up in
        // this folder.
        compose.activity.applicationInfo.nativeLibraryDir = File("stubs/mediamtx").absolutePath
        compose.onNodeWithText("LINK", substring = true).performClick()
        compose.waitForText("http://10.77.0.1:8765/?token=")
        val link = compose.onNodeWithText("http://10.77.0.1:8765/?token=", substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        val commands = link.replace("/?", "/api/command?")
        fun send(body: String) = awaitOnMain { withContext(Dispatchers.IO) { http(commands, body) } }

        assertEquals(200, send("""{"action":"mode","mode":"soccer"}""").first)
        compose.onNodeWithText("MAP PITCH").assertExists()
        assertEquals("soccer", compose.activity.getSharedPreferences("goose_cam", Context.MODE_PRIVATE).getString("game_mode", null))

        assertEquals(200, send("""{"action":"record"}""").first)
        // A second record while the first is running is expected to be refused with 409 and a
        // readable reason.
        val refused = send("""{"action":"record"}""")
        assertEquals(409, refused.first)
        assertTrue(refused.second.contains("Recording could not start; the camera may already be recording."))
        assertEquals(200, send("""{"action":"stop"}""").first)

        compose.onNodeWithText("STOP LINK").performClick()
        compose.onNodeWithText("STOP LINK").assertDoesNotExist()
    }
}
