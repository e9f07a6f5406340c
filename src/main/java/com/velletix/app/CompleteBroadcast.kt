/*
 * Forwards the token and broadcast id to YouTubeLiveApi.transition with the fixed "complete"
 * status.
 */
package com.velletix.app

internal suspend fun completeBroadcast(token: String, broadcastId: String) =
  YouTubeLiveApi.transition(token, broadcastId, "complete")
