/*
 * Tests the recorded-clip motion check and the reframed export. clip writes a placeholder file
 * into the game library and registers its duration, size and nine frames with Robolectric's
 * ShadowMediaMetadataRetriever, so runMotionCheck reads synthetic frames. check runs it through
 * awaitOnMain, and the results land in the shared plan and report states. The export test passes
 * the plan from a check to runReframeExport, so check must run first.
 */
package com.velletix.app

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class MotionCheckTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val report = mutableStateOf<String?>(null)
    private val plan = mutableStateOf(emptyList<FramingSample>())

    /** A four-second clip whose frame at each half second shows [patch] drawn at step i. */
    private fun clip(name: String, patch: (i: Int, x: Int, y: Int) -> Int?): GameClip {
        // The file holds only the text frames; the export test later expects the copy to hold the
        // same text.
        val file = File(gameLibraryFolder(context), "$name.mp4").apply { writeText("frames") }
        val uri = Uri.fromFile(file)
        val source = DataSource.toDataSource(context, uri)
        // Metadata and frames are keyed by the file's URI, so each clip name gets its own set.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90")
        // Nine frames at 0, 0.5 and on up to 4 s cover the 4000 ms clip; pixels outside the patch
        // are dark grey (60, 60, 60).
        for (i in 0..8) {
            // Index to coordinates in a 160-wide row: index 1610 is x 10, y 10.
            val pixels = IntArray(160 * 90) { patch(i, it % 160, it / 160) ?: Color.rgb(60, 60, 60) }
            val frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, 160, 0, 0, 160, 90) }
            ShadowMediaMetadataRetriever.addFrame(context, uri, i * 500_000L, frame)
        }
        return GameClip(uri, name, 4000)
    }

    private fun check(clip: GameClip, mode: GameMode) = awaitOnMain {
        // Mode and the other arguments are wrapped in fresh states; only plan and report are kept
        // for the assertions.
        runMotionCheck(context, clip, mutableStateOf(mode), mutableStateOf(null), plan, report, mutableStateOf(true))
    }

    @Test
    fun aBallMovingLeftToRightIsFollowedAndReported() {
        val orange = Color.rgb(232, 116, 28)
        // A disc of radius 6 centred at x 20 + 15i, y 45, which moves from x 20 in frame 0 to x
        // 140 in frame 8.
        check(clip("ball") { i, x, y -> orange.takeIf { (x - 20 - i * 15) * (x - 20 - i * 15) + (y - 45) * (y - 45) <= 36 } }, GameMode.BASKETBALL)
        val centres = plan.value.map { it.centerX }
        // One framing sample per frame.
        assertEquals(9, centres.size)
        assertTrue(centres.zipWithNext().all { (a, b) -> b > a })
        assertTrue(report.value!!, report.value!!.contains("ball seen in 9"))
    }

    @Test
    fun motionWithNoBallIsFollowed() {
        // A white block 16 wide, from x 10 + 15i to 25 + 15i over rows 30 to 60, with no orange,
        // so no ball is present.
        check(clip("players") { i, x, y -> Color.WHITE.takeIf { x in (10 + i * 15)..(25 + i * 15) && y in 30..60 } }, GameMode.SOCCER)
        // The first sample is left out of the ordering check; the report counts motion followed in
        // 8 of the 9 frames.
        val centres = plan.value.drop(1).map { it.centerX }
        assertTrue(centres.zipWithNext().all { (a, b) -> b > a })
        assertTrue(report.value!!.contains("ball seen in 0 · motion followed in 8"))
    }

    @Test
    fun anUnreadableClipGivesTheCouldNotReadReport() {
        // The file holds a single ? and has no registered metadata, so reading it fails.
        val clip = GameClip(Uri.fromFile(File(gameLibraryFolder(context), "broken.mp4").apply { writeText("?") }), "broken", 1000)
        check(clip, GameMode.BASKETBALL)
        assertTrue(report.value!!.startsWith("Motion check couldn't read this clip:"))
    }

    @Test
    fun theReframedExportIsANewFileInTheLibrary() {
        // This block spans every row, a full-height band.
        val clip = clip("players") { i, x, _ -> Color.WHITE.takeIf { x in (10 + i * 15)..(25 + i * 15) } }
        check(clip, GameMode.SOCCER)
        val notice = mutableStateOf<String?>(null)
        val clips = mutableStateOf(emptyList<GameClip>())
        awaitOnMain { runReframeExport(context, clip, plan.value, notice, mutableStateOf(true), clips) }
        assertEquals("Reframed copy saved in Saved Games and Movies/GooseCam.", notice.value)
        val copy = clips.value.single { it.title.startsWith("players_reframed_") }
        assertEquals("frames", File(copy.uri.path!!).readText())
    }

    /**
     * Copies the 3×3 matrix into nine floats in row-major order: [0] is the x scale and [2] the x
     * translation.
     */
    private fun DynamicCourtCrop.values(timeUs: Long) = FloatArray(9).also { getMatrix(timeUs).getValues(it) }

    @Test
    fun dynamicCourtCropHoldsTheEndsClampsTheZoomAndStaysInsideTheFrame() {
        val crop = DynamicCourtCrop(listOf(FramingSample(1_000_000, 0.3f, 0.5f, 0.5f), FramingSample(2_000_000, 1f, 0.5f, 3f)))
        crop.configure(1920, 1080)
        // Times before the first sample and after the last are expected to hold those samples'
        // matrices.
        assertArrayEquals(crop.values(1_000_000), crop.values(0), 0f)
        assertArrayEquals(crop.values(2_000_000), crop.values(9_000_000), 0f)
        val last = crop.values(2_000_000)
        assertEquals(1f, crop.values(0)[0], 0.0001f)
        assertEquals(1.35f, last[0], 0.0001f)
        // The frame's right edge stays at or beyond the output's, so the crop never leaves the frame.
        assertEquals(1f, last[0] + last[2], 0.0001f)
        // In NDC the frame's left edge lands at -scale + translation; with scale 1.35 and
        // translation -0.35 that is -1.7, left of -1.
        assertTrue(-last[0] + last[2] <= -1f)
    }
}
