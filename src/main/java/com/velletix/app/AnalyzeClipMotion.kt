package com.velletix.app

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads frames of the clip at steady intervals and plans the crop: in BASKETBALL it follows the ball
 * where BasketballDetector finds one; otherwise, and on frames with no ball, it follows the
 * frame-to-frame change of the picture, holding the last centre through still frames. FULL_VIEW
 * plans a centred frame at zoom 1. Throws when no frame can be read.
 */
internal suspend fun analyzeClipMotion(context: Context, clip: GameClip, mode: GameMode): MotionAnalysis = withContext(Dispatchers.Default) {
    // Luma on a 64×36 grid, enough to locate movement without reading every pixel.
    fun lumaGrid(frame: Bitmap): IntArray {
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        return IntArray(64 * 36) { cell ->
            val color = pixels[(cell / 64) * frame.height / 36 * frame.width + (cell % 64) * frame.width / 64]
            ((color shr 16 and 0xff) * 299 + (color shr 8 and 0xff) * 587 + (color and 0xff) * 114) / 1000
        }
    }

    // The centre of the cells whose luma changed clearly, or null when too few did.
    fun changeCentre(previous: IntArray, current: IntArray): Pair<Float, Float>? {
        val changed = current.indices.filter { abs(current[it] - previous[it]) >= 24 }
        if (changed.size < 4) return null
        return changed.map { (it % 64 + 0.5f) / 64f }.average().toFloat() to changed.map { (it / 64 + 0.5f) / 36f }.average().toFloat()
    }

    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, clip.uri)
        val durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: clip.durationMs
        // Every half second, or fewer frames on long clips so that a check stays around 240 frames.
        val stepMs = maxOf(500L, durationMs / 240)
        val frames = (0..durationMs step stepMs).mapNotNull { ms ->
            retriever.getFrameAtTime(ms * 1000, MediaMetadataRetriever.OPTION_CLOSEST)?.let { ms * 1000 to it }
        }
        if (frames.isEmpty()) throw IllegalStateException("no frame of this video could be read")

        val observations = mutableListOf<BallObservation>()
        val plan = mutableListOf<FramingSample>()
        var motionFrames = 0
        var previous: IntArray? = null
        var centreX = 0.5f
        var centreY = 0.5f
        (if (mode == GameMode.BASKETBALL) BasketballDetector(context) else null).use { detector ->
            for ((timeUs, frame) in frames) {
                if (mode == GameMode.FULL_VIEW) {
                    plan += FramingSample(timeUs, 0.5f, 0.5f, 1f)
                    continue
                }
                val luma = lumaGrid(frame)
                val ball = detector?.detect(frame)
                val change = previous?.let { changeCentre(it, luma) }
                previous = luma
                val zoom = when {
                    ball != null -> {
                        observations += BallObservation(timeUs, ball.x, ball.y, ball.confidence)
                        centreX = ball.x
                        centreY = ball.y
                        1.3f
                    }
                    change != null -> {
                        motionFrames++
                        centreX = change.first
                        centreY = change.second
                        1.15f
                    }
                    else -> 1.1f
                }
                plan += FramingSample(timeUs, centreX, centreY, zoom)
            }
        }
        val summary = if (mode == GameMode.FULL_VIEW) {
            "Checked ${frames.size} frames · full view keeps the whole picture."
        } else {
            "Checked ${frames.size} frames · ball seen in ${observations.size} · motion followed in $motionFrames."
        }
        MotionAnalysis(summary, frames.first().second, plan)
    } finally {
        retriever.release()
    }
}
