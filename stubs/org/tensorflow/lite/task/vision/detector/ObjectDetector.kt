// Stand-in for TensorFlow Lite's object detector. The model weights cannot be had here and the real
// detector runs only Android's native code, so this loads no model: it reports the largest patch of
// basketball-orange pixels as a "sports ball", with its bounding box, and scores it by how fully
// the patch fills that box (a round ball fills about 0.79 of it).
package org.tensorflow.lite.task.vision.detector

import android.content.Context
import android.graphics.Color
import android.graphics.RectF
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.support.label.Category

class ObjectDetector private constructor(private val options: ObjectDetectorOptions) : AutoCloseable {
    class ObjectDetectorOptions private constructor(val scoreThreshold: Float, val maxResults: Int) {
        class Builder {
            private var scoreThreshold = 0f
            private var maxResults = -1

            fun setScoreThreshold(threshold: Float) = apply { scoreThreshold = threshold }

            fun setMaxResults(results: Int) = apply { maxResults = results }

            fun build() = ObjectDetectorOptions(scoreThreshold, maxResults)
        }

        companion object {
            @JvmStatic
            fun builder() = Builder()
        }
    }

    fun detect(image: TensorImage): List<Detection> {
        val bitmap = image.bitmap
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val hsv = FloatArray(3)
        val orange = BooleanArray(pixels.size) { index ->
            Color.colorToHSV(pixels[index], hsv)
            hsv[0] in 10f..40f && hsv[1] >= 0.5f && hsv[2] >= 0.35f
        }
        // Flood-fills each orange patch and keeps the largest.
        val seen = BooleanArray(pixels.size)
        val stack = IntArray(pixels.size)
        var best: Detection? = null
        var bestCount = 0
        for (start in pixels.indices) {
            if (!orange[start] || seen[start]) continue
            var size = 0
            var count = 0
            var left = width; var top = height; var right = 0; var bottom = 0
            stack[size++] = start
            seen[start] = true
            while (size > 0) {
                val index = stack[--size]
                val x = index % width
                val y = index / width
                count++
                left = minOf(left, x); right = maxOf(right, x); top = minOf(top, y); bottom = maxOf(bottom, y)
                for (next in intArrayOf(index - 1, index + 1, index - width, index + width)) {
                    if (next < 0 || next >= pixels.size || seen[next] || !orange[next]) continue
                    if ((next == index - 1 || next == index + 1) && next / width != y) continue
                    seen[next] = true
                    stack[size++] = next
                }
            }
            if (count > bestCount) {
                bestCount = count
                val box = RectF(left.toFloat(), top.toFloat(), right + 1f, bottom + 1f)
                val score = count / (box.width() * box.height())
                best = Detection(box, listOf(Category("sports ball", score)))
            }
        }
        return listOfNotNull(best)
            .filter { detection -> detection.categories.any { it.score >= options.scoreThreshold } }
            .take(if (options.maxResults > 0) options.maxResults else Int.MAX_VALUE)
    }

    override fun close() = Unit

    companion object {
        @JvmStatic
        fun createFromFileAndOptions(context: Context, modelPath: String, options: ObjectDetectorOptions) =
            ObjectDetector(options)
    }
}
