/*
 * Vertical court extent as fractions, with an optional half-court line and arcs.
 */
package com.velletix.app

data class CourtBounds(
    val topFraction: Float,
    val bottomFraction: Float,
    val detectedFromLines: Boolean,
    val halfCourtXFraction: Float? = null,
    val topLeftFraction: Float = topFraction,
    val topRightFraction: Float = topFraction,
    val bottomLeftFraction: Float = bottomFraction,
    val bottomRightFraction: Float = bottomFraction,
    val leftThreePointArc: CourtArc? = null,
    val rightThreePointArc: CourtArc? = null,
)
