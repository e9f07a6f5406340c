/*
 * Shows a waiting notice and runs waitForBroadcastLive on the IO dispatcher, then writes a success
 * message whose text depends on the game mode.
 */
package com.velletix.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmBroadcastLive(
  accessToken: String,
  notice: MutableState<String>,
  broadcast: YouTubeBroadcast,
  gameMode: MutableState<GameMode>,
  activity: ComponentActivity,
  youtubeAccessToken: MutableState<String?>,
  youtubeConnected: MutableState<Boolean>,
) {
  notice.value = "Video connected · confirming YouTube can see the stream…"
  try {
    // The wait runs off the caller's dispatcher, and any exception it throws reaches the catch
    // below.
    withContext(Dispatchers.IO) { waitForBroadcastLive(accessToken, broadcast) }
    notice.value = if (gameMode.value == GameMode.FULL_VIEW)
      "LIVE on YouTube · full camera view is streaming with motion tracking off." else "LIVE on YouTube · reframed camera output is streaming."
  } catch (e: Exception) {
    // A true result means the expired-token helper took the exception, so the generic failure text
    // is shown only on false.
    if (!activity.clearExpiredYouTubeAccessToken(youtubeAccessToken, youtubeConnected, notice, accessToken, e)) {
      notice.value = "YouTube did not go live: ${e.localizedMessage ?: "check the event in Studio"}"
    }
  }
}
