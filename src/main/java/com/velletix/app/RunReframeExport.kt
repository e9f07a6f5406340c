/*
 * Exports a reframed copy of a clip from its framing plan, shows the outcome as a notice, clears
 * the busy flag and reloads clips.
 */
package com.velletix.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun runReframeExport(
    context: Context,
    clip: GameClip,
    plan: List<FramingSample>,
    reframeNotice: MutableState<String?>,
    reframing: MutableState<Boolean>,
    clips: MutableState<List<GameClip>>,
) {
    reframeNotice.value = try {
        exportReframedVideo(context, clip, plan)
        "Reframed copy saved in Saved Games and Movies/GooseCam."
    } catch (error: Exception) {
        "Couldn't create reframed copy: ${error.localizedMessage ?: "video export failed"}"
    }
    reframing.value = false
    // Reloading after either outcome lets a newly saved copy appear in the list.
    loadClips(context, clips)
}
