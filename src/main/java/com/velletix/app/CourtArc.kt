/*
 * Centre and size of one three-point arc on the court.
 */
package com.velletix.app

data class CourtArc(
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
)
