// Stand-in for RootEncoder's microphone source: a device, so it only keeps its mute state.
package com.pedro.encoder.input.sources.audio

class MicrophoneSource : AudioSource {
    var isMuted = false
        private set

    fun mute() {
        isMuted = true
    }

    fun unMute() {
        isMuted = false
    }
}
