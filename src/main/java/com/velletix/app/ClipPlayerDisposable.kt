/*
 * When the effect is disposed, stops playback of whichever VideoView the state holds at that
 * moment, and skips a null.
 */
package com.velletix.app

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ClipPlayerDisposable(
    private val videoView: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        videoView.value?.stopPlayback()
    }
}
