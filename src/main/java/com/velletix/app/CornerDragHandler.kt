/*
 * Turns drags on one corner handle into new corner positions, stored as fractions of the view
 * size. The current corners and the move callback are both read through State.
 */
package com.velletix.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CornerDragHandler(
    private val index: Int,
    private val widthPx: Float,
    private val heightPx: Float,
    private val latestCorners: State<List<Pair<Float, Float>>>,
    private val latestMove: State<(Int, Pair<Float, Float>) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, offset ->
            change.consume()
            // Reading through State on every event picks up corner changes made after this handler
            // was created.
            val current = latestCorners.value[index]
            // Corners are stored as fractions of the view size, clamped to [0, 1].
            val next = (current.first + offset.x / widthPx).coerceIn(0f, 1f) to
                (current.second + offset.y / heightPx).coerceIn(0f, 1f)
            // Example: widthPx 1000, x 0.95, drag +100px gives 0.95 + 0.1 = 1.05, which is clamped
            // to 1.0.
            latestMove.value(index, next)
        }
    }
}
