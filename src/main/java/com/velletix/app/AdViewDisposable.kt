/*
 * Destroys the banner AdView when the Compose effect that owns it is disposed.
 */
package com.velletix.app

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.ads.AdView

internal class AdViewDisposable(private val adView: AdView) : DisposableEffectResult {
    override fun dispose() {
        adView.destroy()
    }
}
