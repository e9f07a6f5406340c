/*
 * Shows a banner ad in Compose by wrapping a platform AdView. The factory builds the view,
 * configures it, starts one load and publishes the view through a remembered state. That state
 * lets a disposal effect keyed on the view run once the view exists.
 */
package com.velletix.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import kotlin.jvm.internal.Ref

/**
 * A banner that loads once when created and retries one failed load through AdBannerListener.
 */
@Composable
internal fun AdBanner(modifier: Modifier = Modifier) {
    var banner by remember { mutableStateOf<AdView?>(null) }
    AndroidView(
        modifier = modifier,
        factory = { context ->
            AdView(context).apply {
                setAdSize(AdSize.BANNER)
                adUnitId = "ca-app-pub-3940256099942544/6300978111"
                val request = AdRequest.Builder().build()
                // The listener receives the view, a new Ref.IntRef and the same request object
                // that loadAd is given on the next line.
                adListener = AdBannerListener(this, Ref.IntRef(), request)
                loadAd(request)
                banner = this
            }
        },
    )
    // The write to banner inside the factory triggers a recomposition, so this effect only starts
    // after the view exists. Keying it on the view ties the cleanup to that one AdView.
    banner?.let { adView -> DisposableEffect(adView) { AdViewDisposable(adView) } }
}
