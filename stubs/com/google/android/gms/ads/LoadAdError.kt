// Stand-in for Google Mobile Ads' load error.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String, val domain: String)
