/*
 * Draws a dimmed layer with one circular handle per corner, placed by scaling fractional
 * coordinates by the box's pixel size. Dragging is delegated to CornerDragHandler, which gets the
 * index, the pixel size and two updated-state holders. Through those holders a long-lived pointer
 * block always sees the newest corners and callback. A move copies the latest list, replaces one
 * entry and passes the copy out; the overlay itself stores no corners.
 */
package com.velletix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * Four draggable corner handles over the preview, as fractions of its size. Each move hands back
 * the whole new list of corners.
 */
@Composable
internal fun CourtMappingOverlay(
    corners: List<Pair<Float, Float>>,
    onCornersChange: (List<Pair<Float, Float>>) -> Unit,
    onDone: () -> Unit,
) {
    val latestCorners = rememberUpdatedState(corners)
    // Reading latestCorners at call time, rather than the captured parameter, means each move
    // starts from the list the caller last supplied.
    val latestMove = rememberUpdatedState<(Int, Pair<Float, Float>) -> Unit> { index, point ->
        onCornersChange(latestCorners.value.toMutableList().also { it[index] = point })
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0x55000000))) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        val handlePx = with(LocalDensity.current) { 32.dp.toPx() }
        // Each handle is shifted back by half its size so its centre sits on the corner. For
        // example, x = 0.5 on a 1000 px width with 32 dp at density 2 (64 px) puts the left edge
        // at 500 - 32 = 468 px.
        corners.forEachIndexed { index, (x, y) ->
            Box(
                Modifier
                    .offset { IntOffset((x * widthPx - handlePx / 2).roundToInt(), (y * heightPx - handlePx / 2).roundToInt()) }
                    .size(32.dp)
                    .background(Red, CircleShape)
                    .testTag("corner-$index")
                    .pointerInput(index, widthPx, heightPx, block = CornerDragHandler(index, widthPx, heightPx, latestCorners, latestMove)),
            )
        }
        TextButton(onClick = onDone, modifier = Modifier.align(Alignment.Center)) { Text("DONE MAPPING", color = Color.White) }
    }
}
