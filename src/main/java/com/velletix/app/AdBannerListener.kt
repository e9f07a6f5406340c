/*
 * Logs whether the banner ad loaded or failed, and retries a failed load once with the same
 * request after 5 seconds. The retry counter is a shared IntRef owned by the caller, so retry
 * state outlives this listener.
 */
package com.velletix.app

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import kotlin.jvm.internal.Ref

internal class AdBannerListener(
    private val adView: AdView,
    private val retryCount: Ref.IntRef,
    private val request: AdRequest,
) : AdListener() {

    override fun onAdLoaded() {
        Log.d("GooseCamAds", "Banner loaded: ${adView.responseInfo}")
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        Log.w(
            "GooseCamAds",
            "Banner failed (${error.code}, ${error.domain}): ${error.message}; response=${adView.responseInfo}",
        )
        // Retry only once, and only if the view is still on screen.
        if (retryCount.element == 0) {
            // Incrementing before the reload is posted means a failed retry, or any later failure,
            // sees 1 and stops.
            retryCount.element++
            adView.postDelayed({
                // The check runs when the delayed task fires, since the view can detach during the
                // wait.
                if (adView.isAttachedToWindow) {
                    adView.loadAd(request)
                }
            }, 5_000L)
        }
    }
}
