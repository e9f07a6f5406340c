/*
 * Completes the broadcast on the IO dispatcher; a failure only sets a notice telling the user to
 * end the event in Studio.
 */
package com.velletix.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun finishRecordingBroadcast(
  token: String,
  broadcastId: String,
  notice: MutableState<String>,
  currentYouTubeBroadcast: MutableState<String?>,
) {
  try {
    withContext(Dispatchers.IO) { completeBroadcast(token, broadcastId) }
  } catch (e: Exception) {
    notice.value = "Recording saved; end the event in YouTube Studio: ${e.localizedMessage ?: "request failed"}"
  }
  // Runs after success or a caught failure, so the broadcast is cleared either way.
  currentYouTubeBroadcast.value = null
}
