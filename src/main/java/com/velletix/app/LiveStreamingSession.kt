/*
 * Runs one camera session that previews, streams to an RTMP endpoint, records to a file and can
 * host a local RTMP server, with an optional automatic reframe of the live picture. In a sport
 * mode, once streaming starts, camera frames reach updateFramingFromImage, which reduces each to a
 * coarse luma grid, finds where motion happens inside the court polygon and writes a target crop
 * rectangle. On the main looper, cropAnimator eases the applied crop toward that target about
 * every 33 ms and hands it to the crop filter. The analysis callback and the animator share the
 * crop and target fields; setGameMode, startLive and the analysis are synchronized with each
 * other, but the animator is not. startPreview must succeed before startLive or startRecording do
 * anything, and release comes last.
 */
package com.velletix.app

import android.content.Context
import android.media.Image
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.SurfaceHolder
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.sources.audio.AudioSource
import com.pedro.encoder.input.sources.audio.MicrophoneSource
import com.pedro.encoder.input.sources.audio.SilenceAudioSource
import com.pedro.encoder.input.video.Camera2ApiManager
import com.pedro.encoder.utils.gl.AspectRatioMode
import com.pedro.encoder.utils.gl.TranslateTo
import com.pedro.extrasources.CameraXSource
import com.pedro.library.base.recording.RecordController
import com.pedro.library.rtmp.RtmpStream
import com.pedro.library.view.OpenGlView
import java.util.ArrayDeque
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Passing this session as the ConnectChecker lets the stream report connection events back here,
 * and they are forwarded to onStatus as text. The two microphone flags are read only once, at
 * construction.
 */
class LiveStreamingSession(
    context: Context,
    microphonePermissionGranted: Boolean,
    microphoneMuted: Boolean,
    private val onStatus: (String) -> Unit,
) : ConnectChecker {
    private val appContext = context.applicationContext
    private val camera = CameraXSource(appContext)
    /**
     * A microphone exists only if permission was granted and the session started unmuted;
     * otherwise it stays null, and setMicrophoneMuted can never turn sound on for this session.
     */
    private val microphone = if (microphonePermissionGranted && !microphoneMuted) MicrophoneSource() else null
    /**
     * With no microphone, silence still feeds the audio track, so prepareAudio and the stream keep
     * their audio channel.
     */
    private val audioSource: AudioSource = microphone ?: SilenceAudioSource()
    private val stream = RtmpStream(appContext, this, camera, audioSource)
    private val embeddedRtmpServer = EmbeddedRtmpServer(appContext)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val crop = ScoreboardCropFilterRender()
    /**
     * The lazy handle is kept so that release can check isInitialized and avoid creating a bitmap
     * only to recycle it.
     */
    private val watermarkBitmapLazy = lazy { createGooseCamWatermark(appContext) }
    private val watermarkBitmap by watermarkBitmapLazy
    /**
     * Set by startPreview and never cleared. It gates startLive, startRecording and resumePreview,
     * so a failed preparation is retried on the next startPreview call.
     */
    private var prepared = false

    /**
     * Remembered so resumePreview can restart the preview on the same view later.
     */
    @Volatile
    private var previewView: OpenGlView? = null
    /**
     * The single surface callback now registered, and the view it sits on, so that
     * observePreviewSize can detach it before moving to another view.
     */
    private var previewSizeCallback: SurfaceHolder.Callback? = null
    private var previewSizeCallbackView: OpenGlView? = null

    /**
     * Invoked on the main looper after each successful connection.
     */
    @Volatile
    var onConnected: (() -> Unit)? = null

    /**
     * When true, the live crop stays at full frame, the scoreboard overlay is off, and both the
     * analysis and the animator stop working.
     */
    @Volatile
    private var remotePreviewOnly = false

    /**
     * Court polygon in normalized 0..1 frame coordinates, with vertices in drawing order. Motion
     * outside it is ignored by the analysis.
     */
    @Volatile
    private var courtCorners = listOf(0.08f to 0.28f, 0.92f to 0.28f, 0.96f to 0.78f, 0.04f to 0.78f)

    @Volatile
    private var scoreboardCorners = listOf(0.34f to 0.025f, 0.66f to 0.025f, 0.66f to 0.18f, 0.34f to 0.18f)

    @Volatile
    private var scoreboardMapped = false

    @Volatile
    private var selectedGameMode = GameMode.BASKETBALL

    /**
     * The image listener is added only once and is never removed; later frames are gated by the
     * mode and remotePreviewOnly checks instead.
     */
    private var trackerStarted = false
    private var lastAnalysisAtMs = 0L
    /**
     * The crop values are the rectangle actually applied, and the target values are the rectangle
     * the analysis asks for. Both are a center and a size in normalized frame units.
     */
    private var cropCenterX = 0.5f
    private var cropCenterY = 0.42f
    private var cropWidth = 0.68f
    private var cropHeight = 0.68f
    private var targetCenterX = 0.5f
    private var targetCenterY = 0.42f
    private var targetWidth = 0.68f
    private var targetHeight = 0.68f
    /**
     * The previous frame's sampled luma grid. Setting it to null makes the next frame serve only
     * as the reference for comparison.
     */
    private var previousLuma: ByteArray? = null
    /**
     * Smoothed motion centroid, carried between analysis frames.
     */
    private var filteredMassX = 0.5f
    private var filteredMassY = 0.42f
    /**
     * Hysteresis counters that decide the wide framing for all modes except basketball.
     */
    private var broadMovementFrames = 0
    private var quietMovementFrames = 0
    private var broadMovementActive = false
    /**
     * Time of the last animator tick, used to measure the step between ticks.
     */
    private var lastCropFrameAtMs = 0L
    /**
     * Football tracking is armed by consecutive snap-like frames and disarmed after a quiet
     * period.
     */
    private var footballSnapStreak = 0
    private var footballQuietSinceMs = 0L
    private var footballPlayActive = false
    /**
     * Basketball warmup detection, based on how long broad motion lasts and how long ago it was
     * last seen.
     */
    private var basketballBroadSinceMs = 0L
    private var lastBasketballBroadAtMs = 0L
    private var basketballWarmupWideActive = false
    /**
     * Timestamped centroid X values, kept to detect a sustained run across the court.
     */
    private val recentBasketballMassX = ArrayDeque<Pair<Long, Float>>()
    private var basketballFastBreakWideUntilMs = 0L

    /**
     * Label used only in status messages.
     */
    @Volatile
    private var liveDestination = "live destination"

    /**
     * Each tick reschedules itself only while its condition holds. Once streaming stops, remote
     * preview is enabled or the mode becomes full view, the loop simply ends, and it has to be
     * posted again; setRemotePreviewOnly and startLive do this.
     */
    private val cropAnimator = object : Runnable {
        override fun run() {
            if (stream.isStreaming && !remotePreviewOnly && selectedGameMode != GameMode.FULL_VIEW) {
                val nowMs = SystemClock.elapsedRealtime()
                // The step is clamped to between 1 ms and 100 ms, so a long pause cannot make the
                // crop jump. A normal tick gives 0.033 s.
                val deltaSeconds = ((nowMs - lastCropFrameAtMs).coerceAtLeast(1L) / 1000f).coerceAtMost(0.1f)
                lastCropFrameAtMs = nowMs
                // Exponential easing keeps the speed independent of the tick rate. At dt = 0.033
                // s, moveAlpha ≈ 1 − e^−0.097 ≈ 0.092 and resizeAlpha ≈ 0.041, so each tick closes
                // about 9% of the position gap and about 4% of the size gap.
                val moveAlpha = 1f - exp(-deltaSeconds / 0.34f)
                val resizeAlpha = 1f - exp(-deltaSeconds / 0.78f)

                cropCenterX += (targetCenterX - cropCenterX) * moveAlpha
                cropCenterY += (targetCenterY - cropCenterY) * moveAlpha
                cropWidth += (targetWidth - cropWidth) * resizeAlpha
                cropHeight += (targetHeight - cropHeight) * resizeAlpha

                // Clamping keeps the rectangle inside the frame. For example, center 0.9 with
                // width 0.68 gives left 0.56, which is clamped to 1 − 0.68 = 0.32.
                val left = (cropCenterX - cropWidth / 2f).coerceIn(0f, 1f - cropWidth)
                val top = (cropCenterY - cropHeight / 2f).coerceIn(0f, 1f - cropHeight)
                // The crop filter takes percentages of the frame.
                crop.setCropArea(left * 100f, top * 100f, cropWidth * 100f, cropHeight * 100f)
                mainHandler.postDelayed(this, 33L)
            }
        }
    }

    /**
     * A new instance is built each time the filters are cleared and rebuilt, and every instance
     * shares the one lazily created bitmap.
     */
    private fun newWatermark(): ImageObjectFilterRender = ImageObjectFilterRender().apply {
        setImage(watermarkBitmap)
        setAlpha(0.84f)
        setScale(20f, 7.8f)
        setPosition(TranslateTo.TOP_LEFT)
    }

    /**
     * Does nothing when the session was built without a microphone.
     */
    fun setMicrophoneMuted(muted: Boolean) {
        if (muted) microphone?.mute() else microphone?.unMute()
    }

    /**
     * Any list without exactly four points is ignored. A copy is stored so the caller's list can
     * change without affecting it.
     */
    fun setCourtCorners(points: List<Pair<Float, Float>>) {
        if (points.size == 4) courtCorners = points.toList()
    }

    /**
     * The corners are replaced only when there are exactly four points, but the enabled flag is
     * always applied. The overlay is hidden while remote preview is on.
     */
    fun setScoreboardCorners(points: List<Pair<Float, Float>>, enabled: Boolean) {
        if (points.size == 4) scoreboardCorners = points.toList()
        scoreboardMapped = enabled
        crop.setScoreboard(scoreboardCorners, enabled && !remotePreviewOnly)
    }

    /**
     * If this is enabled while streaming, the crop resets to full frame at once and the animator
     * stops on its next tick. If it is disabled, the last crop is pushed back immediately, the
     * tracker is made sure to exist, and the tick time is reset so the first step is small.
     * removeCallbacks runs before post so that two animator loops never run together.
     */
    fun setRemotePreviewOnly(enabled: Boolean) {
        remotePreviewOnly = enabled
        crop.setScoreboard(scoreboardCorners, scoreboardMapped && !enabled)
        if (stream.isStreaming) {
            if (enabled) {
                crop.setCropArea(0f, 0f, 100f, 100f)
            } else if (selectedGameMode != GameMode.FULL_VIEW) {
                val left = (cropCenterX - cropWidth / 2f).coerceIn(0f, 1f - cropWidth)
                val top = (cropCenterY - cropHeight / 2f).coerceIn(0f, 1f - cropHeight)
                crop.setCropArea(left * 100f, top * 100f, cropWidth * 100f, cropHeight * 100f)
                startMotionTracking()
                lastCropFrameAtMs = SystemClock.elapsedRealtime()
                mainHandler.removeCallbacks(cropAnimator)
                mainHandler.post(cropAnimator)
            }
        }
    }

    /**
     * Synchronized with the analysis so the reset never lands partway through a frame. Only the
     * reference frame and the sport-specific detectors are reset. The crop, target and
     * broad-movement counters stay as they are until the next analysis or startLive.
     */
    @Synchronized
    fun setGameMode(mode: GameMode) {
        if (selectedGameMode == mode) return
        selectedGameMode = mode
        previousLuma = null
        lastAnalysisAtMs = 0L
        footballSnapStreak = 0
        footballQuietSinceMs = 0L
        footballPlayActive = false
        basketballBroadSinceMs = 0L
        lastBasketballBroadAtMs = 0L
        basketballWarmupWideActive = false
        basketballFastBreakWideUntilMs = 0L
        recentBasketballMassX.clear()
    }

    /**
     * The encoder is prepared only once. Quality picks the size and bitrate, and any value other
     * than "720p" falls back to 1080p at 4.5 Mbps; video runs at 30 fps and audio at 44.1 kHz, 64
     * kbps.
     */
    fun startPreview(view: OpenGlView, quality: String): Boolean {
        previewView = view
        if (!prepared) {
            val (width, height, bitrate) = when (quality) {
                "720p" -> Triple(1280, 720, 2_500_000)
                "1080p" -> Triple(1920, 1080, 4_500_000)
                else -> Triple(1920, 1080, 4_500_000)
            }
            // Video and audio preparation must both succeed. An exception reports a status and
            // leaves prepared false.
            prepared = try {
                stream.prepareVideo(
                    width,
                    height,
                    bitrate,
                    30,
                    rotation = 0
                ) && stream.prepareAudio(44100, true, 64_000)
            } catch (e: Exception) {
                onStatus("Camera setup failed: ${e.localizedMessage ?: "unsupported video mode"}")
                false
            }
        }
        if (!prepared) return false

        // The preview starts only if it is not already running, and its filters are cleared so
        // that only the watermark remains. Calling observePreviewSize a second time for the same
        // view does nothing.
        if (!stream.isOnPreview) {
            try {
                stream.startPreview(view, true)
                stream.glInterface.clearFilters()
                stream.glInterface.addFilter(newWatermark())
                applyWidestCameraZoom()
                observePreviewSize(view)
                onStatus("Camera ready · live reframing available")
            } catch (e: Exception) {
                onStatus("Camera preview failed: ${e.localizedMessage ?: "camera unavailable"}")
                return false
            }
        }
        observePreviewSize(view)
        // The view's current size is applied now, since surfaceChanged may have fired before the
        // callback was registered.
        updatePreviewResolution(view)
        return true
    }

    /**
     * Runs on the view's thread through post. It is skipped while streaming or recording, so the
     * encoder is never interrupted, and also when the surface is not valid. The preview is stopped
     * first and then started again, with filters and zoom reapplied.
     */
    fun resumePreview() {
        val view = previewView ?: return
        view.post {
            if (!prepared || stream.isStreaming || stream.isRecording || !view.holder.surface.isValid) return@post
            try {
                if (stream.isOnPreview) stream.stopPreview()
                stream.startPreview(view, true)
                stream.glInterface.clearFilters()
                stream.glInterface.addFilter(newWatermark())
                applyWidestCameraZoom()
                observePreviewSize(view)
                updatePreviewResolution(view)
                onStatus("Camera preview resumed")
            } catch (e: Exception) {
                onStatus("Camera preview could not resume: ${e.localizedMessage ?: "camera unavailable"}")
            }
        }
    }

    /**
     * Each call starts its own retry chain: the first try comes after 150 ms, then one every 150
     * ms.
     */
    private fun applyWidestCameraZoom() {
        val requestedAt = SystemClock.elapsedRealtime()
        mainHandler.postDelayed({ applyWidestCameraZoomAttempt(requestedAt) }, 150)
    }

    private fun applyWidestCameraZoomAttempt(requestedAt: Long) {
        // The chain is dropped once the camera is no longer previewing, streaming or recording.
        if (!stream.isOnPreview && !stream.isStreaming && !stream.isRecording) return
        val range = runCatching { camera.zoomRange }.getOrNull()
        // A missing zoom range, or one with a lower bound that is not positive, is retried until 5
        // s have passed since the request. With 150 ms spacing, that is about 33 attempts.
        if (range == null || range.lower <= 0f) {
            if (SystemClock.elapsedRealtime() - requestedAt < 5_000) {
                mainHandler.postDelayed({ applyWidestCameraZoomAttempt(requestedAt) }, 150)
            }
            return
        }
        // Errors from setZoom are swallowed, and the widest zoom is simply not applied.
        runCatching {
            camera.setZoom(range.lower)
            Log.d("GooseCamCamera", "Applied widest camera zoom ${range.lower}")
        }
    }

    /**
     * Zero sizes, seen before layout, are ignored.
     */
    private fun updatePreviewResolution(view: OpenGlView) {
        val width = view.width
        val height = view.height
        if (width > 0 && height > 0) {
            stream.glInterface.setPreviewResolution(width, height)
            stream.glInterface.setAspectRatioMode(AspectRatioMode.Fill)
        }
    }

    private fun observePreviewSize(view: OpenGlView) {
        // Identity check, so repeated calls for the same view register nothing new. Otherwise the
        // callback is detached from the old view before being attached to the new one.
        if (previewSizeCallbackView === view) return
        previewSizeCallback?.let { callback -> previewSizeCallbackView?.holder?.removeCallback(callback) }
        val callback = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = Unit
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                if (width > 0 && height > 0) {
                    stream.glInterface.setPreviewResolution(width, height)
                    stream.glInterface.setAspectRatioMode(AspectRatioMode.Fill)
                }
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        }
        previewSizeCallbackView = view
        previewSizeCallback = callback
        view.holder.addCallback(callback)
    }

    /**
     * Returns false without touching any state if the session is not prepared or the endpoint is
     * blank. A true result only means the stream was started; whether it connects arrives through
     * the ConnectChecker callbacks.
     */
    @Synchronized
    fun startLive(
        endpoint: String,
        destination: String = "RTMP",
        remotePreview: Boolean = false
    ): Boolean {
        if (!prepared || endpoint.isBlank()) return false
        return try {
            liveDestination = destination
            remotePreviewOnly = remotePreview
            cropCenterX = 0.5f
            // The starting crop depends on the mode. The target and the filtered mass are set to
            // the same values, so the animator holds still until analysis produces a target.
            cropCenterY = when (selectedGameMode) {
                GameMode.VOLLEYBALL -> 0.48f
                GameMode.FOOTBALL, GameMode.SOCCER -> 0.5f
                else -> 0.42f
            }
            cropWidth = when (selectedGameMode) {
                GameMode.FOOTBALL -> 0.98f
                GameMode.SOCCER -> 0.94f
                GameMode.VOLLEYBALL -> 0.82f
                GameMode.BASKETBALL -> 0.68f
                GameMode.FULL_VIEW -> 1f
            }
            cropHeight = when (selectedGameMode) {
                GameMode.FOOTBALL -> 0.96f
                GameMode.SOCCER -> 0.94f
                GameMode.VOLLEYBALL -> 0.82f
                GameMode.BASKETBALL -> 0.68f
                GameMode.FULL_VIEW -> 1f
            }
            targetCenterX = cropCenterX
            targetCenterY = cropCenterY
            targetWidth = cropWidth
            targetHeight = cropHeight
            filteredMassX = cropCenterX
            filteredMassY = cropCenterY
            lastCropFrameAtMs = SystemClock.elapsedRealtime()
            broadMovementFrames = 0
            quietMovementFrames = 0
            broadMovementActive = false
            basketballBroadSinceMs = 0L
            lastBasketballBroadAtMs = 0L
            basketballWarmupWideActive = false
            basketballFastBreakWideUntilMs = 0L
            recentBasketballMassX.clear()
            previousLuma = null
            lastAnalysisAtMs = 0L
            footballSnapStreak = 0
            footballQuietSinceMs = 0L
            footballPlayActive = false
            // The filters are rebuilt with the crop set first and the watermark added after it, so
            // the watermark follows the crop in the filter list.
            stream.glInterface.clearFilters()
            if (remotePreview) {
                crop.setCropArea(0f, 0f, 100f, 100f)
            } else {
                val left = (cropCenterX - cropWidth / 2f).coerceIn(0f, 1f - cropWidth)
                val top = (cropCenterY - cropHeight / 2f).coerceIn(0f, 1f - cropHeight)
                crop.setCropArea(left * 100f, top * 100f, cropWidth * 100f, cropHeight * 100f)
            }
            stream.glInterface.setFilter(crop)
            crop.setScoreboard(scoreboardCorners, scoreboardMapped && !remotePreview)
            // The tracker and the animator run only in sport modes without remote preview. In full
            // view the crop stays at 0,0,100,100.
            if (selectedGameMode != GameMode.FULL_VIEW && !remotePreview) {
                startMotionTracking()
                mainHandler.removeCallbacks(cropAnimator)
                // Begin animating immediately from the initial frame.
                mainHandler.post(cropAnimator)
            }
            stream.glInterface.addFilter(newWatermark())
            stream.startStream(endpoint)
            applyWidestCameraZoom()
            onStatus("Connecting to $liveDestination…")
            true
        } catch (e: Exception) {
            onStatus("Could not start live video: ${e.localizedMessage ?: "encoder unavailable"}")
            false
        }
    }

    fun startLocalRtmpServer(onStarted: (Result<LocalRtmpEndpoints>) -> Unit) {
        // The server starts on a background daemon thread. The result is posted to the main
        // looper, and onStarted receives both success and failure.
        Thread({
            val result = runCatching { embeddedRtmpServer.start() }
            mainHandler.post {
                result.onSuccess { onStatus("Local RTMP server ready on Wi-Fi") }
                result.onFailure { error ->
                    onStatus("Local RTMP server failed: ${error.localizedMessage ?: "server unavailable"}")
                }
                onStarted(result)
            }
        }, "goosecam-rtmp-start").apply {
            isDaemon = true
            start()
        }
    }

    fun stopLocalRtmpServer() {
        embeddedRtmpServer.stop()
    }

    /**
     * Cancels the animator and resets the crop and target to full frame. The image listener stays
     * registered, and any targets it writes later are replaced by the next startLive.
     */
    fun stopLive() {
        mainHandler.removeCallbacks(cropAnimator)
        if (stream.isStreaming) stream.stopStream()
        cropCenterX = 0.5f
        cropCenterY = 0.5f
        cropWidth = 1f
        cropHeight = 1f
        targetCenterX = 0.5f
        targetCenterY = 0.5f
        targetWidth = 1f
        targetHeight = 1f
        crop.setCropArea(0f, 0f, 100f, 100f)
        stream.glInterface.clearFilters()
        // The watermark is restored only while the preview is showing.
        if (stream.isOnPreview) stream.glInterface.addFilter(newWatermark())
        applyWidestCameraZoom()
        onStatus("$liveDestination stream stopped")
    }

    /**
     * Returns false if the session is not prepared or is already recording. onFinished gets the
     * path when recording stops and null on error, both posted to the main looper.
     */
    fun startRecording(path: String, onFinished: (String?) -> Unit): Boolean {
        if (!prepared || stream.isRecording) return false
        return try {
            stream.startRecord(path, listener = object : RecordController.Listener {
                override fun onStatusChange(status: RecordController.Status) {
                    if (status == RecordController.Status.STOPPED) {
                        mainHandler.post {
                            applyWidestCameraZoom()
                            onFinished(path)
                        }
                    }
                }
                override fun onError(e: Exception?) {
                    mainHandler.post { onFinished(null) }
                }
            })
            applyWidestCameraZoom()
            true
        } catch (e: Exception) {
            onStatus("Recording failed: ${e.localizedMessage ?: "encoder unavailable"}")
            false
        }
    }

    fun stopRecording() {
        if (stream.isRecording) stream.stopRecord()
    }

    /**
     * Errors from releasing the stream are swallowed.
     */
    fun release() {
        stopLocalRtmpServer()
        runCatching { stream.release() }
        if (watermarkBitmapLazy.isInitialized()) watermarkBitmap.recycle()
    }

    /**
     * Asks for 640×360 frames. Each frame's exceptions are caught so that a bad frame cannot stop
     * the callback.
     */
    private fun startMotionTracking() {
        if (trackerStarted) return
        trackerStarted = true
        camera.addImageListener(640, 360, 35, true, object : Camera2ApiManager.ImageCallback {
            override fun onImageAvailable(image: Image) {
                try {
                    updateFramingFromImage(image)
                } catch (e: Exception) {
                    // A failed analysis frame is skipped.
                }
            }
        })
    }

    /**
     * Frames are throttled to one analysis every 160 ms, about six per second. Each analysis
     * compares a coarse luma grid with the previous one, builds a weighted centroid and a spread
     * map of the motion, updates the sport state machines, and finally writes the target
     * rectangle.
     */
    @Synchronized
    private fun updateFramingFromImage(image: Image) {
        if (selectedGameMode == GameMode.FULL_VIEW || remotePreviewOnly) return
        val now = SystemClock.elapsedRealtime()
        if (now - lastAnalysisAtMs < 160L) return
        lastAnalysisAtMs = now

        // Only the first plane is read, treated as luma. A sample whose index is past the buffer
        // limit stays 0.
        val plane = image.planes.firstOrNull() ?: return
        val buffer = plane.buffer.duplicate()
        val imageWidth = image.width
        val imageHeight = image.height
        // The sampling step keeps the grid at about 64×36, with a minimum step of 4. At 640×360
        // the step is 10, which gives 64 columns × 36 rows = 2304 samples; at 1920×1080 the step
        // is 30, which gives the same grid.
        val step = max(4, max(imageWidth / 64, imageHeight / 36))
        val columns = (imageWidth + step - 1) / step
        val rows = (imageHeight + step - 1) / step
        val sampleCount = columns * rows
        val currentLuma = ByteArray(sampleCount)
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride

        for (sampleY in 0 until rows) {
            val imageY = min(imageHeight - 1, sampleY * step)
            for (sampleX in 0 until columns) {
                val imageX = min(imageWidth - 1, sampleX * step)
                val index = imageY * rowStride + imageX * pixelStride
                if (index < buffer.limit()) currentLuma[sampleY * columns + sampleX] = buffer.get(index)
            }
        }

        val previous = previousLuma
        previousLuma = currentLuma
        // The first frame after a reset, or after a change in grid size, only primes the
        // reference.
        if (previous == null || previous.size != sampleCount) return

        var sumX = 0f
        var sumY = 0f
        var score = 0f
        val zoneHits = BooleanArray(12 * 6)
        val columnHits = BooleanArray(12)
        for (sampleY in 0 until rows) {
            // Coordinates are normalized to 0..1 to match the court corners. coerceAtLeast(1)
            // avoids dividing by zero on a grid that is one sample wide.
            val ny = sampleY.toFloat() / (rows - 1).coerceAtLeast(1)
            for (sampleX in 0 until columns) {
                val nx = sampleX.toFloat() / (columns - 1).coerceAtLeast(1)
                if (!insideCourt(nx, ny, courtCorners)) continue
                val index = sampleY * columns + sampleX
                val delta = (currentLuma[index].toInt() and 0xff) - (previous[index].toInt() and 0xff)
                val movement = abs(delta)
                // A change of 15 or more counts as motion, with weight (change − 14) × band
                // weight. For a change of 40 in basketball, the weight is 26 in the middle band
                // but only 6.5 when ny < 0.36.
                if (movement >= 15) {
                    // Discount motion near the top and bottom of the scan, per sport.
                    val modeWeight = when (selectedGameMode) {
                        GameMode.FOOTBALL -> when {
                            ny < 0.22f -> 0.35f
                            ny > 0.88f -> 0.12f
                            else -> 1f
                        }
                        GameMode.SOCCER -> when {
                            ny < 0.16f -> 0.45f
                            ny > 0.88f -> 0.18f
                            else -> 1f
                        }
                        GameMode.VOLLEYBALL -> when {
                            ny < 0.18f -> 0.45f
                            ny > 0.88f -> 0.22f
                            else -> 1f
                        }
                        GameMode.BASKETBALL -> when {
                            ny < 0.36f -> 0.25f
                            ny > (4f / 6f) -> 0.08f
                            else -> 1f
                        }
                        GameMode.FULL_VIEW -> 0f
                    }
                    // Only the upper two-thirds of the scan marks the 12-column by 6-row spread
                    // map. For example, sample column 32 of 64 maps to column 6.
                    if (ny <= 4f / 6f) {
                        val sampledColumn = (sampleX * 12 / columns).coerceIn(0, 11)
                        val sampledZone = (sampleY * 6 / rows).coerceIn(0, 5)
                        columnHits[sampledColumn] = true
                        zoneHits[sampledZone * 12 + sampledColumn] = true
                    }
                    val weight = ((movement - 14) * modeWeight)
                    sumX += nx * weight
                    sumY += ny * weight
                    score += weight
                }
            }
        }

        // Basketball needs at least 4 of the 6 left columns, 4 of the 6 right columns and 20 of
        // the 72 zones. The other modes need either enough columns or enough zones.
        val spreadEnough = if (selectedGameMode == GameMode.BASKETBALL) {
            // Require motion spread across both halves and many zones, not just a large sum.
            val left = columnHits.take(6).count { it }
            val right = columnHits.drop(6).count { it }
            left >= 4 && right >= 4 && zoneHits.count { it } >= 20
        } else {
            val minimumBroadColumns = when (selectedGameMode) {
                GameMode.VOLLEYBALL -> 8
                GameMode.FOOTBALL, GameMode.SOCCER -> 10
                else -> 9
            }
            val minimumBroadZones = when (selectedGameMode) {
                GameMode.FOOTBALL, GameMode.SOCCER -> 30
                GameMode.VOLLEYBALL -> 22
                else -> 25
            }
            (columnHits.count { it } >= minimumBroadColumns || zoneHits.count { it } >= minimumBroadZones)
        }
        // Warmup turns on after 1.2 s of continuous broad motion (with frames at 0, 160, … ms, it
        // turns on at 1200 ms). It turns off only after 2.2 s with no broad frame at all.
        if (selectedGameMode == GameMode.BASKETBALL) {
            if (spreadEnough) {
                if (basketballBroadSinceMs == 0L) basketballBroadSinceMs = now
                lastBasketballBroadAtMs = now
                // Only a sustained broad signal counts as warmup.
                if (now - basketballBroadSinceMs >= 1_200L) basketballWarmupWideActive = true
            } else {
                basketballBroadSinceMs = 0L
                if (basketballWarmupWideActive && now - lastBasketballBroadAtMs >= 2_200L) {
                    basketballWarmupWideActive = false
                }
            }
        }
        if (selectedGameMode == GameMode.FOOTBALL) {
            // Football tracking only follows once a snap-like change has been seen.
            val lineHits = zoneHits.count { it }
            // Snap-like means a score of at least 105 with at least 4 zones hit. Until the tracker
            // is armed, the function returns before any target changes.
            val snapLikeChange = score >= 105f && lineHits >= 4
            if (snapLikeChange) {
                footballSnapStreak++
                footballQuietSinceMs = 0L
                // Two consecutive snap-like frames arm the tracker.
                if (footballSnapStreak >= 2) footballPlayActive = true
            } else {
                footballSnapStreak = 0
                // After two quiet seconds, return to the wide center-pitch frame and disarm the tracker.
                if (score < 45f) {
                    if (footballQuietSinceMs == 0L) footballQuietSinceMs = now
                    if (now - footballQuietSinceMs >= 2_000L && footballPlayActive) {
                        footballPlayActive = false
                        cropWidth = 0.98f
                        cropHeight = 0.96f
                        cropCenterX = 0.5f
                        cropCenterY = 0.5f
                        targetWidth = 0.98f
                        targetHeight = 0.96f
                        targetCenterX = 0.5f
                        targetCenterY = 0.5f
                        mainHandler.post {
                            if (stream.isStreaming) crop.setCropArea(1f, 2f, 98f, 96f)
                        }
                    }
                } else {
                    footballQuietSinceMs = 0L
                }
            }
            if (!footballPlayActive) return
        } else if (score < 45f) {
            if (selectedGameMode == GameMode.BASKETBALL) {
                recentBasketballMassX.clear()
                if (basketballWarmupWideActive && now - lastBasketballBroadAtMs >= 2_200L) {
                    basketballWarmupWideActive = false
                }
                targetWidth = if (basketballWarmupWideActive || now < basketballFastBreakWideUntilMs) 0.96f else 0.68f
                targetHeight = if (basketballWarmupWideActive || now < basketballFastBreakWideUntilMs) 0.96f else 0.68f
            }
            return
        }

        // Armed football play reaches here even with no motion in the court; the mass then stays put.
        val rawX = if (score > 0f) sumX / score else filteredMassX
        val rawY = if (score > 0f) sumY / score else filteredMassY
        // The wide framing turns on after 2 spread frames in a row (about 0.32 s) and off after 6
        // non-spread frames (about 1 s). Only frames that reach this point are counted.
        if (selectedGameMode != GameMode.BASKETBALL) {
            if (spreadEnough) {
                broadMovementFrames++
                quietMovementFrames = 0
                if (broadMovementFrames >= 2) broadMovementActive = true
            } else {
                broadMovementFrames = 0
                quietMovementFrames++
                if (quietMovementFrames >= 6) broadMovementActive = false
            }
        }

        // This is read before the fast-break check below, so a fast break detected now widens the
        // frame from the next analysis frame on.
        val basketballWide = basketballWarmupWideActive || now < basketballFastBreakWideUntilMs
        val frameW = when (selectedGameMode) {
            GameMode.FOOTBALL -> if (broadMovementActive) 0.98f else 0.82f
            GameMode.SOCCER -> if (broadMovementActive) 0.98f else 0.88f
            GameMode.VOLLEYBALL -> if (broadMovementActive) 0.96f else 0.78f
            GameMode.BASKETBALL -> if (basketballWide) 0.96f else 0.68f
            GameMode.FULL_VIEW -> 1f
        }
        val frameH = when (selectedGameMode) {
            GameMode.FOOTBALL -> if (broadMovementActive) 0.96f else 0.84f
            GameMode.SOCCER -> if (broadMovementActive) 0.96f else 0.88f
            GameMode.VOLLEYBALL -> if (broadMovementActive) 0.94f else 0.78f
            GameMode.BASKETBALL -> if (basketballWide) 0.96f else 0.68f
            GameMode.FULL_VIEW -> 1f
        }

        // Smooth the motion centroid between analysis frames.
        filteredMassX += (rawX - filteredMassX) * 0.68f
        filteredMassY += (rawY - filteredMassY) * 0.68f

        // Only the last 1.8 s is kept. A run counts when there are at least 5 samples over 0.5–1.8
        // s, the net move is at least 0.22, and at least 4 steps each move more than 0.0035 in the
        // net direction. The history is cleared afterwards so the same run cannot trigger again.
        if (selectedGameMode == GameMode.BASKETBALL) {
            recentBasketballMassX.addLast(now to filteredMassX)
            while (recentBasketballMassX.isNotEmpty() && now - recentBasketballMassX.first().first > 1_800L) {
                recentBasketballMassX.removeFirst()
            }
            val samples = recentBasketballMassX.toList()
            if (samples.size >= 5) {
                val totalDelta = samples.last().second - samples.first().second
                val direction = if (totalDelta >= 0f) 1 else -1
                var directionalSteps = 0
                for (index in 1 until samples.size) {
                    val step = samples[index].second - samples[index - 1].second
                    if (step * direction > 0.0035f) directionalSteps++
                }
                val elapsedMs = samples.last().first - samples.first().first
                // Widen on a sustained end-to-end attack, ignoring small jitter.
                if (elapsedMs in 500L..1_800L && abs(totalDelta) >= 0.22f && directionalSteps >= 4) {
                    basketballFastBreakWideUntilMs = now + 2_200L
                    recentBasketballMassX.clear()
                }
            }
        }
        // The lead comes from the mass's offset from the applied crop center, scaled and clamped.
        // Basketball example: mass 0.8 and center 0.5 give 0.066, clamped to 0.055, so desiredX =
        // 0.855, which the frame bounds then limit to 0.66.
        val massOffset = filteredMassX - cropCenterX
        val follow = when (selectedGameMode) {
            GameMode.FOOTBALL -> (massOffset * 0.28f).coerceIn(-0.08f, 0.08f)
            GameMode.SOCCER -> (massOffset * 0.30f).coerceIn(-0.085f, 0.085f)
            GameMode.VOLLEYBALL -> (massOffset * 0.24f).coerceIn(-0.06f, 0.06f)
            GameMode.BASKETBALL -> (massOffset * 0.22f).coerceIn(-0.055f, 0.055f)
            GameMode.FULL_VIEW -> 0f
        }
        // For football the lead is subtracted: mass 0.8 and center 0.5 give a target of 0.72,
        // which sits back toward the current center.
        val followX = if (selectedGameMode == GameMode.FOOTBALL) -follow else follow
        val desiredX = (filteredMassX + followX)
            .coerceIn(frameW / 2f, 1f - frameW / 2f)
        // Blend the vertical target with the current center and keep the mass away from the extremes.
        val desiredY = (
            cropCenterY * 0.48f +
                filteredMassY.coerceIn(0.20f, 0.72f) * 0.52f
        ).coerceIn(frameH / 2f, 1f - frameH / 2f)

        // Only the targets are written here; cropAnimator eases toward them.
        targetCenterX = desiredX
        targetCenterY = desiredY
        targetWidth = frameW
        targetHeight = frameH
    }

    /**
     * Even-odd test: a point is inside when a ray cast to its right crosses an odd number of
     * edges. The straddle check skips horizontal edges, so the division never has a zero
     * denominator.
     */
    private fun insideCourt(x: Float, y: Float, points: List<Pair<Float, Float>>): Boolean {
        var inside = false
        var previous = points.lastIndex
        for (index in points.indices) {
            val (currentX, currentY) = points[index]
            val (previousX, previousY) = points[previous]
            if ((currentY > y) != (previousY > y) &&
                x < (previousX - currentX) * (y - currentY) / (previousY - currentY) + currentX
            ) {
                inside = !inside
            }
            previous = index
        }
        return inside
    }

    override fun onConnectionStarted(url: String) {
        onStatus("Connecting to $liveDestination…")
    }

    /**
     * onConnected is posted to the main looper.
     */
    override fun onConnectionSuccess() {
        onStatus(
            if (selectedGameMode == GameMode.FULL_VIEW) "Stream connected · full camera view is flowing"
            else "Stream connected · live reframe is flowing"
        )
        mainHandler.post { onConnected?.invoke() }
    }

    override fun onConnectionFailed(reason: String) {
        onStatus("$liveDestination connection failed: $reason")
    }

    override fun onDisconnect() {
        onStatus("$liveDestination disconnected")
    }

    override fun onAuthError() {
        onStatus("$liveDestination rejected the stream key")
    }

    override fun onAuthSuccess() {
        onStatus("$liveDestination accepted the stream")
    }

    /**
     * Bitrate updates are ignored.
     */
    override fun onNewBitrate(bitrate: Long) = Unit
}
