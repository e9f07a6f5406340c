// Stand-in for RootEncoder's silent audio source.
package com.pedro.encoder.input.sources.audio

class SilenceAudioSource : AudioSource
