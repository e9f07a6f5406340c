/*
 * Runs a bundled TensorFlow Lite detector on bitmaps and keeps only the most confident sports-ball
 * hit; call close once detection is finished.
 */
package com.velletix.app

import android.content.Context
import android.graphics.Bitmap
import org.tensorflow.lite.support.image.TensorImage
import org.tensorflow.lite.task.vision.detector.ObjectDetector

class BasketballDetector(context: Context) : AutoCloseable {
    /**
     * The 0.12 score threshold lets weak boxes through; detect then applies its own 0.25 cutoff
     * per category.
     */
    private val detector: ObjectDetector =
        ObjectDetector.createFromFileAndOptions(
            context,
            "efficientdet-lite0.tflite",
            ObjectDetector.ObjectDetectorOptions.builder()
                .setScoreThreshold(0.12f)
                .setMaxResults(25)
                .build(),
        )

    fun detect(bitmap: Bitmap): BallDetection? {
        val detections = detector.detect(TensorImage.fromBitmap(bitmap))
        // Every qualifying category of every box is a candidate; maxByOrNull yields null when none
        // pass.
        return detections
            .flatMap { detection ->
                detection.categories
                    .filter { it.label.equals("sports ball", ignoreCase = true) && it.score >= 0.25f }
                    .map { category ->
                        val box = detection.boundingBox
                        // Centre is normalised to the bitmap, e.g. left 100 and width 40 in a
                        // 400-wide bitmap give x 0.3.
                        BallDetection(
                            x = (box.left + box.width() / 2f) / bitmap.width,
                            y = (box.top + box.height() / 2f) / bitmap.height,
                            confidence = category.score,
                        )
                    }
            }
            .maxByOrNull { it.confidence }
    }

    override fun close() {
        detector.close()
    }
}
