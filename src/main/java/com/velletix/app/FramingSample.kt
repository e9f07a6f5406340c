/*
 * A timed crop keyframe that DynamicCourtCrop interpolates between neighbours.
 */
package com.velletix.app

internal data class FramingSample(
    val timeUs: Long,
    val centerX: Float,
    val centerY: Float,
    val zoom: Float,
)
