/*
 * An effect result that releases the held live streaming session when disposed.
 */
package com.velletix.app

import androidx.compose.runtime.DisposableEffectResult

internal class LiveSessionDisposable(
  private val liveSession: LiveStreamingSession,
) : DisposableEffectResult {
  override fun dispose() = liveSession.release()
}
