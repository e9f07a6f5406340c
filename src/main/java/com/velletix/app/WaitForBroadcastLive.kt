/*
 * Waits for the stream to become active, moves the broadcast to live, then waits for live status.
 */
package com.velletix.app

internal suspend fun waitForBroadcastLive(accessToken: String, broadcast: YouTubeBroadcast) {
    YouTubeLiveApi.waitUntilStreamActive(accessToken, broadcast.streamId)
    YouTubeLiveApi.transition(accessToken, broadcast.id, "live")
    YouTubeLiveApi.waitUntilBroadcastStatus(accessToken, broadcast.id, "live")
}
