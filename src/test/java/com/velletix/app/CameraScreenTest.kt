package com.velletix.app

import android.content.Context
import android.view.WindowManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.ext.junit.runners.AndroidJUnit4

@RunWith(AndroidJUnit4::class)
class CameraScreenTest {
    @get:Rule(order = 0)
    val device = DeviceSetup()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val prefs get() = compose.activity.getSharedPreferences("goose_cam", Context.MODE_PRIVATE)

    private fun keepsScreenOn() = compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun recordingLeavesAFileInTheGameLibraryAndKeepsTheScreenOn() {
        compose.onNodeWithText("RECORD").performClick()
        compose.waitForIdle()
        assertTrue(keepsScreenOn())
        compose.onNodeWithText("STOP RECORDING").performClick()
        compose.waitForText("Game saved: GooseCam_")
        assertFalse(keepsScreenOn())
        val files = gameLibraryFolder(compose.activity).listFiles().orEmpty()
        assertEquals(1, files.size)
        assertTrue(files[0].name.matches(Regex("GooseCam_\\d{8}_\\d{6}\\.mp4")))
    }

    @Test
    fun settingsKeepThePublishUrlEncryptedAndLiveReachesIt() {
        ServerSocket(0).use { listener ->
            val url = "rtmp://127.0.0.1:${listener.localPort}/live/secret-key"
            compose.onNodeWithText("SETTINGS").performClick()
            compose.onNode(hasSetTextAction()).performTextInput(url)
            compose.onNodeWithText("DONE").performClick()
            compose.waitForIdle()
            assertFalse(prefs.all.values.any { it.toString().contains("secret-key") })
            assertEquals(url, PublishUrlStore.read(prefs))

            compose.onNodeWithText("GO LIVE").performClick()
            compose.waitForText("Stream connected · live reframe is flowing")
            assertTrue(keepsScreenOn())
            compose.onNodeWithText("END LIVE").performClick()
            compose.waitForText("RTMP stream stopped")
        }
    }

    @Test
    fun liveToAClosedPortReportsTheFailure() {
        val port = ServerSocket(0).use { it.localPort }
        PublishUrlStore.save(prefs, "rtmp://127.0.0.1:$port/live/key")
        compose.onNodeWithText("GO LIVE").performClick()
        compose.waitForText("RTMP connection failed:")
    }

    @Test
    fun withNoSavedUrlLiveDoesNotStart() {
        compose.onNodeWithText("GO LIVE").performClick()
        compose.waitForText("Set your RTMP/RTMPS publish URL in SETTINGS first.")
        compose.onNodeWithText("END LIVE").assertDoesNotExist()
        assertFalse(keepsScreenOn())
    }
}
