package com.velletix.app

/**
 * A broadcast bound to its stream, with the full ingest URL that the camera publishes to.
 */
data class YouTubeBroadcast(
    val id: String,
    val streamId: String,
    val rtmpUrl: String,
)
