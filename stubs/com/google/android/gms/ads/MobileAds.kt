// Stand-in for Google Mobile Ads' entry point (an ad service, not rebuilt here). Initialization
// completes on the main thread, as the real service reports it.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    fun interface OnInitializationCompleteListener {
        fun onInitializationComplete()
    }

    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete() }
    }
}
