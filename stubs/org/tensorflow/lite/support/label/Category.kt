// Stand-in for TensorFlow Lite's labelled score.
package org.tensorflow.lite.support.label

data class Category(val label: String, val score: Float)
