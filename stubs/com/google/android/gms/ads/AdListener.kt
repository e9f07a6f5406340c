// Stand-in for Google Mobile Ads' banner callbacks.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdLoaded() = Unit

    open fun onAdFailedToLoad(error: LoadAdError) = Unit
}
