/*
 * Checks the live reframing crop. goLive builds a LiveStreamingSession on an OpenGlView and starts
 * an RTMP stream; showMotion then feeds synthetic camera frames through the stream's image
 * callback, idling the main looper so that the crop animates. cropOf reads the crop area of the
 * single ScoreboardCropFilterRender as four fractions, where 0,0,1,1 is the full frame. The last
 * two tests drag mapping handles in the UI instead, and read private session fields by reflection.
 */
package com.velletix.app

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.pedro.library.rtmp.RtmpStream
import com.pedro.library.view.OpenGlView
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class LiveReframingTest {
    @get:Rule(order = 0)
    val device = DeviceSetup()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A bright patch covering x 0.6 to 0.85 and y 0.4 to 0.62, in the left, top, right, bottom
     * order that lumaFrame reads.
     */
    private val rightOfCentre = floatArrayOf(0.6f, 0.4f, 0.85f, 0.62f)

    private fun goLive(mode: GameMode, court: List<Pair<Float, Float>>? = null): RtmpStream {
        // The session is built directly, so no mode or court comes from the UI; setCourtCorners is
        // called only when a court is given.
        val session = LiveStreamingSession(ApplicationProvider.getApplicationContext<Context>(), false, false) {}
        session.setGameMode(mode)
        court?.let(session::setCourtCorners)
        val view = OpenGlView(compose.activity)
        session.startPreview(view, "720p")
        session.startLive("rtmp://127.0.0.1:9/live/key")
        // The !! fails the test if startPreview left no stream on the view.
        return view.stream!!
    }

    private fun cropOf(stream: RtmpStream) = stream.glInterface.filters.filterIsInstance<ScoreboardCropFilterRender>().single().cropArea

    /** Camera frames that flash a bright patch, five a second, with the crop animating between them. */
    private fun showMotion(stream: RtmpStream, patch: FloatArray) {
        // With no callback, nothing is fed and the later assertions see an unmoved crop.
        val camera = stream.videoSource.imageCallback ?: return
        repeat(30) { frame ->
            camera.onImageAvailable(lumaFrame(patch.takeIf { frame % 2 == 0 }))
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
        }
    }

    @Test
    fun basketballMotionRightOfCentreInsideTheCourtMovesTheCropRight() {
        val stream = goLive(GameMode.BASKETBALL)
        // Basketball starts with the crop's left edge at 0.16, before any motion.
        assertEquals(0.16f, cropOf(stream)[0], 0.001f)
        showMotion(stream, rightOfCentre)
        assertTrue(cropOf(stream)[0] > 0.25f)
    }

    @Test
    fun footballPlayThatGoesStillKeepsAValidCropThenReturnsToTheWideFrame() {
        val stream = goLive(GameMode.FOOTBALL)
        showMotion(stream, rightOfCentre)
        assertTrue(cropOf(stream)[2] < 0.9f)
        val camera = stream.videoSource.imageCallback!!
        repeat(25) { frame ->
            camera.onImageAvailable(lumaFrame(null))
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
            // The second still frame is where the crop first runs without motion, and its values
            // must still be numbers, not NaN.
            if (frame == 1) assertFalse(cropOf(stream).any { it.isNaN() })
        }
        // After 25 still frames, five seconds, the right edge is back near 0.98.
        assertEquals(0.98f, cropOf(stream)[2], 0.005f)
    }

    @Test
    fun motionOutsideTheMappedCourtMovesNothing() {
        // The court spans only x 0 to 0.45, so the patch at x 0.6 to 0.85 falls outside it and the
        // crop keeps its 0.16 start.
        val stream = goLive(GameMode.BASKETBALL, listOf(0f to 0.2f, 0.45f to 0.2f, 0.45f to 0.9f, 0f to 0.9f))
        showMotion(stream, rightOfCentre)
        assertEquals(0.16f, cropOf(stream)[0], 0.001f)
    }

    @Test
    fun fullViewKeepsTheFullFrame() {
        val stream = goLive(GameMode.FULL_VIEW)
        showMotion(stream, rightOfCentre)
        // Zero tolerance: full view must stay exactly 0,0,1,1.
        assertArrayEquals(floatArrayOf(0f, 0f, 1f, 1f), cropOf(stream), 0f)
    }

    /**
     * Finds the session behind the on-screen preview through sessionOf and reads the named private
     * field by reflection; renaming the field breaks this lookup.
     */
    private fun <T> sessionField(name: String): T {
        val session = sessionOf(compose.activity.window.decorView)
        @Suppress("UNCHECKED_CAST")
        return LiveStreamingSession::class.java.getDeclaredField(name).apply { isAccessible = true }.get(session) as T
    }

    @Test
    fun draggingACourtHandleMovesThatCornerForTheSession() {
        val before = sessionField<List<Pair<Float, Float>>>("courtCorners")
        compose.onNodeWithText("MAP COURT").performClick()
        compose.onNodeWithTag("corner-0").performTouchInput {
            down(center)
            // Five moves of 20 by 10 shift corner 0 by 100 right and 50 down in all.
            repeat(5) { moveBy(Offset(20f, 10f)) }
            up()
        }
        compose.waitForIdle()
        val after = sessionField<List<Pair<Float, Float>>>("courtCorners")
        assertTrue(after[0].first > before[0].first && after[0].second > before[0].second)
        // Only the dragged corner may change.
        assertEquals(before.drop(1), after.drop(1))
    }

    @Test
    fun aMappedScoreboardReachesTheCropFilter() {
        // No scoreboard is used before one is mapped.
        assertEquals(false, sessionField<ScoreboardCropFilterRender>("crop").scoreboardEnabled)
        compose.onNodeWithText("MAP SCOREBOARD").performClick()
        compose.onNodeWithTag("corner-2").performTouchInput {
            down(center)
            repeat(5) { moveBy(Offset(10f, 10f)) }
            up()
        }
        compose.onNodeWithText("DONE MAPPING").performClick()
        val filter = sessionField<ScoreboardCropFilterRender>("crop")
        assertTrue(filter.scoreboardEnabled)
        assertNotEquals(0.66f, filter.scoreboardCorners[4])
    }
}
