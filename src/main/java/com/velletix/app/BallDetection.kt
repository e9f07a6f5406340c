/*
 * Ball centre as fractions of image width and height, plus detection score.
 */
package com.velletix.app

data class BallDetection(
    val x: Float,
    val y: Float,
    val confidence: Float,
)
