/*
 * An effect result that removes the given observer from the owner's lifecycle on dispose, so it
 * gets no more events after the effect ends.
 */
package com.velletix.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
