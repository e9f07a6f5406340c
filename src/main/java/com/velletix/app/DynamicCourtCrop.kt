/*
 * Pans and zooms a 16:9 crop window over each video frame so that it follows a subject along a
 * timed path of FramingSample keyframes. configure runs first: it fixes the output size and the
 * largest source fraction that fits 16:9 (baseWidth, baseHeight), and it sets the vertical anchor.
 * getMatrix then reads that state for each frame time. It blends the two samples around that time,
 * shrinks the base region by the zoom, and keeps the window inside the frame.
 */
package com.velletix.app

import android.graphics.Matrix
import androidx.media3.common.util.Size
import androidx.media3.effect.MatrixTransformation

internal class DynamicCourtCrop(
    private val framingPlan: List<FramingSample>,
) : MatrixTransformation {
    /**
     * State set by configure and read by getMatrix; before configure runs, the base region is the
     * full frame and the vertical anchor is 0.55.
     */
    private var outputAspect: Float = 16f / 9f
    private var baseWidth: Float = 1f
    private var baseHeight: Float = 1f
    private var regionCenterX: Float = 0.5f
    private var regionCenterY: Float = 0.55f

    override fun configure(inputWidth: Int, inputHeight: Int): Size {
        // Coercing the height to at least 1 keeps the division finite for a zero height.
        val inputAspect = inputWidth.toFloat() / inputHeight.coerceAtLeast(1)

        // Keep a 16:9 output frame and crop the source so that it covers
        // the frame: wider sources lose width, taller sources lose height.
        outputAspect = 16f / 9f
        // Example: 1440x1080 gives 1.333, which is below 1.778, so baseWidth is 1 and baseHeight
        // is 1.333 / 1.778 = 0.75.
        if (inputAspect >= outputAspect) {
            baseWidth = outputAspect / inputAspect
            baseHeight = 1f
        } else {
            baseWidth = 1f
            baseHeight = inputAspect / outputAspect
        }

        // Anchor the vertical crop above the center of the frame.
        regionCenterY = 0.38f

        // Width is capped at 1920 and height follows the aspect: a 1440-wide input gives 1440 /
        // 1.778 = 810.
        val outputWidth = inputWidth.coerceAtMost(1920)
        val outputHeight = (outputWidth / outputAspect).toInt().coerceAtLeast(1)
        return Size(outputWidth, outputHeight)
    }

    override fun getMatrix(presentationTimeUs: Long): Matrix {
        // Fails fast on an empty framing plan.
        framingPlan.first()
        // A time before the first sample gives -1, which is coerced to 0; the negative fraction
        // then clamps to 0, so the first sample is held. Past the last sample, after equals
        // before. With samples in ascending timeUs, this picks the pair that brackets the time.
        val afterIndex = framingPlan.indexOfLast { it.timeUs <= presentationTimeUs }
            .coerceAtLeast(0)
        val before = framingPlan[afterIndex]
        val after = framingPlan.getOrElse(afterIndex + 1) { before }
        val fraction = if (after.timeUs == before.timeUs) {
            0f
        } else {
            ((presentationTimeUs - before.timeUs).toFloat() / (after.timeUs - before.timeUs))
                .coerceIn(0f, 1f)
        }

        // Zoom is limited to 1–1.35, so the crop never shows more than the base region and never
        // shrinks below 1/1.35 of it.
        val zoom = (
            before.zoom + (after.zoom - before.zoom) * fraction
            ).coerceIn(1f, 1.35f)
        val visibleWidth = (baseWidth / zoom).coerceAtLeast(0.04f).coerceAtMost(1f)
        val visibleHeight = (baseHeight / zoom).coerceAtLeast(0.04f).coerceAtMost(1f)

        val subjectX = before.centerX + (after.centerX - before.centerX) * fraction
        val subjectY = before.centerY + (after.centerY - before.centerY) * fraction
        // Clamping the center keeps the window inside 0..1: at zoom 1.2 the width is 0.833, so
        // centerX stays within 0.417–0.583, and a subject at 0.8 is held at 0.583.
        val centerX = subjectX.coerceIn(visibleWidth / 2f, 1f - visibleWidth / 2f)
        // Vertical motion is damped to 30% around the anchor: subjectY 0.6 gives 0.38 + 0.22 × 0.3
        // = 0.446.
        val centerY = (
            regionCenterY + (subjectY - regionCenterY) * 0.30f
            ).coerceIn(visibleHeight / 2f, 1f - visibleHeight / 2f)

        val left = centerX - visibleWidth / 2f
        val right = centerX + visibleWidth / 2f
        val top = centerY - visibleHeight / 2f
        val bottom = centerY + visibleHeight / 2f

        // Scale and shift the frame so that the crop region fills the output.
        val scaleX = 1f / visibleWidth
        // The offsets reduce to (1 − 2·center) / size, so a centered window gives 0. The example
        // above gives (1 − 1.167) / 0.833 = −0.2.
        val offsetX = (1f - left - right) / visibleWidth
        val scaleY = 1f / visibleHeight
        val offsetY = (top + bottom - 1f) / visibleHeight

        return Matrix().apply {
            setValues(
                floatArrayOf(
                    scaleX, 0f, offsetX,
                    0f, scaleY, offsetY,
                    0f, 0f, 1f
                )
            )
        }
    }
}
