/*
 * Plays a clip through a platform VideoView that the factory starts at once and stores in a
 * remembered state. The seek helper and the control row both read that state. The effect keyed on
 * clip hands the state to ClipPlayerDisposable, so cleanup runs when the clip changes or the
 * player leaves composition.
 */
package com.velletix.app

import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Plays one clip full screen; seeking stays within the clip's length.
 */
@Composable
internal fun ClipPlayer(clip: GameClip, onBack: () -> Unit) {
    val videoView = remember { mutableStateOf<VideoView?>(null) }
    DisposableEffect(clip) { ClipPlayerDisposable(videoView) }
    fun seekBy(deltaMs: Int) {
        // Taps that arrive before the factory has run do nothing.
        val view = videoView.value ?: return
        // The target is clamped to 0..durationMs, with the duration narrowed to Int first. For
        // example, at 3000 ms a back-five-seconds tap gives -2000, which becomes 0.
        view.seekTo((view.currentPosition + deltaMs).coerceIn(0, clip.durationMs.toInt()))
    }
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView(
            factory = { context ->
                VideoView(context).apply {
                    setVideoURI(clip.uri)
                    start()
                    videoView.value = this
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
        Row(Modifier.align(Alignment.BottomCenter)) {
            TextButton(onClick = { videoView.value?.stopPlayback() }, content = ComposableSingletonsMainActivity.stopPlaybackLabel)
            TextButton(onClick = { seekBy(-5_000) }, content = ComposableSingletonsMainActivity.backFiveSecondsLabel)
            TextButton(onClick = { seekBy(5_000) }, content = ComposableSingletonsMainActivity.forwardFiveSecondsLabel)
            TextButton(onClick = onBack, content = ComposableSingletonsMainActivity.backToGameListLabel)
        }
    }
}
