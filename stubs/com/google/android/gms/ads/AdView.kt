// Stand-in for Google Mobile Ads' banner view (an ad service, not rebuilt here). Each load reports
// to the listener on the main thread, as the real one does; it shows no ad. A caller makes loads
// fail by setting loadFailure.
package com.google.android.gms.ads

import android.content.Context
import android.view.View

class AdView(context: Context) : View(context) {
    var adListener: AdListener? = null
    var adUnitId: String = ""
    var adSize: AdSize? = null
        private set
    var loadCount = 0
        private set
    var responseInfo: String? = null
        private set
    var destroyed = false
        private set

    fun setAdSize(size: AdSize) {
        adSize = size
    }

    fun loadAd(request: AdRequest) {
        loadCount++
        post {
            val failure = loadFailure
            if (failure == null) {
                responseInfo = "stand-in banner for $adUnitId"
                adListener?.onAdLoaded()
            } else {
                responseInfo = null
                adListener?.onAdFailedToLoad(failure)
            }
        }
    }

    fun destroy() {
        destroyed = true
        adListener = null
    }

    companion object {
        @Volatile
        var loadFailure: LoadAdError? = null
    }
}
