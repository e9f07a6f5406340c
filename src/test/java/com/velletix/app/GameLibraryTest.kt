package com.velletix.app

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.widget.VideoView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.getBoundsInRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(AndroidJUnit4::class)
class GameLibraryTest {
    @get:Rule(order = 0)
    val device = DeviceSetup()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun savedGame(name: String, durationMs: Long, modified: Long) = File(gameLibraryFolder(compose.activity), name).apply {
        writeText("video")
        setLastModified(modified)
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
    }

    private fun openLibrary() {
        compose.onNodeWithText("GAME LIBRARY").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("PLAY").fetchSemanticsNodes().size == gameLibraryFolder(compose.activity).list()!!.size }
    }

    @Test
    fun savedGamesAreListedNewestFirstWithTheirLength() {
        savedGame("Final.mp4", 65_000, 2_000_000)
        savedGame("Semifinal.mp4", 3_000, 1_000_000)
        openLibrary()
        val newest = compose.onNodeWithText("Final · 1:05").getBoundsInRoot().top
        val older = compose.onNodeWithText("Semifinal · 0:03").getBoundsInRoot().top
        assertTrue(newest < older)
    }

    @Test
    fun anImportedVideoIsCopiedInAndListed() {
        val picked = File.createTempFile("picked", ".mp4").apply { writeText("imported game") }
        openLibrary()
        compose.onNodeWithText("IMPORT GAME VIDEO").performClick()
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Imported_", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val copy = gameLibraryFolder(compose.activity).listFiles()!!.single()
        assertEquals("imported game", copy.readText())
    }

    @Test
    fun deleteAsksFirstAndCancelKeepsTheClip() {
        val game = savedGame("Derby.mp4", 10_000, 1_000_000)
        openLibrary()
        compose.onNodeWithText("DELETE").performClick()
        compose.onNodeWithText("Delete this clip?").assertExists()
        compose.onNodeWithText("CANCEL").performClick()
        assertTrue(game.exists())
        compose.onNodeWithText("Derby · 0:10").assertExists()

        compose.onNodeWithText("DELETE").performClick()
        compose.onAllNodesWithText("DELETE")[1].performClick()
        compose.waitForIdle()
        assertFalse(game.exists())
        compose.onNodeWithText("Derby · 0:10").assertDoesNotExist()
    }

    @Test
    fun thePlayerSeeksFiveSecondsWithinTheClip() {
        savedGame("Derby.mp4", 12_000, 1_000_000)
        openLibrary()
        compose.onNodeWithText("PLAY").performClick()
        compose.waitForIdle()
        val player = compose.activity.window.decorView.descendants().filterIsInstance<VideoView>().first()
        val positions = listOf("+5s", "+5s", "+5s", "−5s", "−5s", "−5s").map {
            compose.onNodeWithText(it).performClick()
            player.currentPosition
        }
        assertEquals(listOf(5_000, 10_000, 12_000, 7_000, 2_000, 0), positions)
        compose.onNodeWithText("■ STOP").performClick()
        assertFalse(player.isPlaying)
        compose.onNodeWithText("BACK TO GAME LIST").performClick()
        compose.onNodeWithText("IMPORT GAME VIDEO").assertExists()
    }
}
