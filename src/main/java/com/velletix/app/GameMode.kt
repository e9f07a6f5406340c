/*
 * Sport modes pair a stored value with a display label. from maps a stored value back and falls
 * back to BASKETBALL for null or unknown input.
 */
package com.velletix.app

enum class GameMode(
    val value: String,
    val label: String,
) {
    BASKETBALL("basketball", "Basketball"),
    FOOTBALL("football", "Football"),
    SOCCER("soccer", "Soccer"),
    VOLLEYBALL("volleyball", "Volleyball"),
    FULL_VIEW("full_view", "Full view · no tracking");

    val playAreaName: String
        get() = when (this) {
            BASKETBALL, VOLLEYBALL -> "court"
            FOOTBALL -> "field"
            SOCCER -> "pitch"
            FULL_VIEW -> "camera view"
        }

    companion object {
        fun from(value: String?): GameMode =
            entries.firstOrNull { it.value == value } ?: BASKETBALL
    }
}
