/*
 * An effect result that stops the local remote control server when the effect is disposed.
 */
package com.velletix.app

import androidx.compose.runtime.DisposableEffectResult

internal class RemoteControlServerDisposable(
  private val remoteControlServer: LocalRemoteControlServer,
) : DisposableEffectResult {
  override fun dispose() = remoteControlServer.stop()
}
