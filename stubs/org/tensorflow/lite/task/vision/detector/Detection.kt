// Stand-in for TensorFlow Lite's detection result.
package org.tensorflow.lite.task.vision.detector

import android.graphics.RectF
import org.tensorflow.lite.support.label.Category

data class Detection(val boundingBox: RectF, val categories: List<Category>)
