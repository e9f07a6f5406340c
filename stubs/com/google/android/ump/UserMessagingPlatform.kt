// Stand-in for the User Messaging Platform (a consent service, not rebuilt here). It answers as the
// real service does for a user in a consent region who has already given consent: ads may be
// requested, privacy options are required, and no form needs showing until the user asks for the
// privacy options, which counts privacyOptionsFormsShown. Callbacks run on the main thread.
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: String?)
    }

    @Volatile
    var privacyOptionsFormsShown = 0
        private set

    private val main = Handler(Looper.getMainLooper())

    private val consentGiven = object : ConsentInformation {
        override val consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        override val privacyOptionsRequirementStatus = ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

        override fun canRequestAds() = true

        override fun requestConsentInfoUpdate(
            activity: Activity,
            params: ConsentRequestParameters,
            onSuccess: ConsentInformation.OnConsentInfoUpdateSuccessListener,
            onFailure: ConsentInformation.OnConsentInfoUpdateFailureListener,
        ) {
            main.post { onSuccess.onConsentInfoUpdateSuccess() }
        }
    }

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consentGiven

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: OnConsentFormDismissedListener) {
        main.post { listener.onConsentFormDismissed(null) }
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: OnConsentFormDismissedListener) {
        privacyOptionsFormsShown++
        main.post { listener.onConsentFormDismissed(null) }
    }
}
