package com.velletix.app

import android.Manifest
import android.app.Application
import android.media.Image
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.pedro.library.view.OpenGlView
import java.nio.ByteBuffer
import java.security.Security
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import standin.keystore.AndroidKeyStoreProvider

/**
 * Sets the device up as a user would have it before the app starts: the keystore provider that
 * the platform registers, and the camera permission granted.
 */
class DeviceSetup(private val cameraGranted: Boolean = true) : ExternalResource() {
    override fun before() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        if (cameraGranted) shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)
    }
}

/** Runs a suspend call from the test's main thread, running the main looper until it ends. */
fun <T> awaitOnMain(timeoutMs: Long = 20_000, block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.Main).async { block() }
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!result.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    return result.getCompleted()
}

/** Waits until some text on screen contains [text]. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/** Every view in the tree under this one, itself first. */
fun View.descendants(): Sequence<View> = sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.descendants() } ?: emptySequence())

/** The session behind the preview, reached through the stand-in stream it previews with. */
fun sessionOf(root: View) = root.descendants().filterIsInstance<OpenGlView>().first().stream!!.connectChecker as LiveStreamingSession

/** A 640×360 camera frame whose luma is [background] but for the [bright] rectangle, in fractions. */
fun lumaFrame(bright: FloatArray?, background: Int = 20): Image = object : Image() {
    private val bytes = ByteArray(640 * 360) { index ->
        val x = index % 640 / 640f
        val y = index / 640 / 360f
        val inside = bright != null && x >= bright[0] && x < bright[2] && y >= bright[1] && y < bright[3]
        (if (inside) 220 else background).toByte()
    }

    override fun getFormat() = 35
    override fun getWidth() = 640
    override fun getHeight() = 360
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun close() = Unit
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
        override fun getRowStride() = 640
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    })
}

/** One HTTP exchange: the status code and the body, error bodies included. */
fun http(url: String, body: String? = null): Pair<Int, String> {
    val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
    if (body != null) {
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    val code = connection.responseCode
    val stream = if (code < 400) connection.inputStream else connection.errorStream
    return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
}
