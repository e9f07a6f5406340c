/*
 * Holds exactly four coordinate pairs; any other count makes construction throw
 * IllegalArgumentException.
 */
package com.velletix.app

data class CourtCalibration(
    val points: List<Pair<Float, Float>>,
) {
    init {
        require(points.size == 4)
    }
}
