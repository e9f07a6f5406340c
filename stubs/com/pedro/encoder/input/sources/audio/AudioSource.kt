// Stand-in for RootEncoder's audio source type.
package com.pedro.encoder.input.sources.audio

interface AudioSource
