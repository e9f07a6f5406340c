/*
 * Analyzes a clip's motion for the current game mode and publishes the preview, framing plan and
 * summary into Compose state.
 */
package com.velletix.app

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal suspend fun runMotionCheck(
    context: Context,
    clip: GameClip,
    gameMode: MutableState<GameMode>,
    motionPreview: MutableState<Bitmap?>,
    framingPlan: MutableState<List<FramingSample>>,
    motionReport: MutableState<String?>,
    analyzingMotion: MutableState<Boolean>,
) {
    // On an exception, only the report changes, and the preview and plan keep their old values.
    motionReport.value = try {
        val analysis = analyzeClipMotion(context, clip, gameMode.value)
        motionPreview.value = analysis.preview
        framingPlan.value = analysis.framingPlan
        analysis.summary
    } catch (error: Exception) {
        "Motion check couldn't read this clip: ${error.localizedMessage ?: "video unavailable"}"
    }
    // Cleared after success or a caught exception.
    analyzingMotion.value = false
}
