// Stand-in for the User Messaging Platform's consent state (a consent service, not rebuilt here).
package com.google.android.ump

import android.app.Activity

interface ConsentInformation {
    val consentStatus: Int
    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus

    fun canRequestAds(): Boolean

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    )

    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        /**
         * Failures arrive here as a String, whereas the real listener receives a FormError.
         */
        fun onConsentInfoUpdateFailure(error: String)
    }

    object ConsentStatus {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
    }
}
