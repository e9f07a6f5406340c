/*
 * Pairs a ball position and confidence with the timestamp timeUs.
 */
package com.velletix.app

data class BallObservation(
    val timeUs: Long,
    val x: Float,
    val y: Float,
    val confidence: Float,
)
