/*
 * A Compose effect result whose dispose clears the window's keep-screen-on flag when the effect
 * leaves composition.
 */
package com.velletix.app

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposable(
  private val activity: ComponentActivity,
) : DisposableEffectResult {
  override fun dispose() {
    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }
}
