/*
 * Applies the saved screen orientation, loads OpenCV, shows the Compose UI and then runs the ad
 * consent flow before starting Mobile Ads. Consent success, consent failure and the form's
 * completion each call initializeAdsIfAllowed, and so does a direct call made right after the
 * request. The adsInitialized flag lets only the first call that passes the consent check start
 * Mobile Ads. adsReady and adPrivacyOptionsRequired are Compose state that the UI can read, with
 * setters private to this class.
 */
package com.velletix.app

import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import org.opencv.android.OpenCVLoader

class MainActivity : ComponentActivity() {
    /**
     * Set once ads initialization starts, so repeat calls return early.
     */
    private var adsInitialized = false
    /**
     * Assigned in prepareAds, so initializeAdsIfAllowed checks isInitialized before reading it.
     */
    private lateinit var adConsentInformation: ConsentInformation
    
    /**
     * Becomes true only inside the MobileAds initialization callback.
     */
    var adsReady by mutableStateOf(false)
        private set
    
    var adPrivacyOptionsRequired by mutableStateOf(false)
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        val prefs = getSharedPreferences("goose_cam", Context.MODE_PRIVATE)
        val savedOrientation = prefs.getString("camera_orientation", "landscape")
        // Any saved value other than "portrait", including the "landscape" default used when none
        // is stored, gives landscape.
        requestedOrientation = if (savedOrientation == "portrait") ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        
        // Initialize OpenCV from the bundled native library
        openCvAvailable = OpenCVLoader.initLocal()
        
        setContent {
            GooseCamApp()
        }
        prepareAds()
    }
    
    private fun prepareAds() {
        adConsentInformation = UserMessagingPlatform.getConsentInformation(this)
        val params = ConsentRequestParameters.Builder().build()
        adConsentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                Log.d("GooseCamAds", "Consent info updated; status=${adConsentInformation.consentStatus}, canRequestAds=${adConsentInformation.canRequestAds()}")
                adPrivacyOptionsRequired = adConsentInformation.privacyOptionsRequirementStatus ==
                    ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(this) {
                    // Read again after the form closes, since the user's choice can change the
                    // requirement status.
                    adPrivacyOptionsRequired = adConsentInformation.privacyOptionsRequirementStatus ==
                        ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
                    initializeAdsIfAllowed()
                }
            },
            {
                // On failure, canRequestAds reflects the consent stored earlier, which may still
                // allow ads.
                Log.w("GooseCamAds", "Consent info update failed; canRequestAds=${adConsentInformation.canRequestAds()}")
                initializeAdsIfAllowed()
            }
        )
        // Runs before either callback, so consent already stored can start ads at once; later
        // calls then return early.
        initializeAdsIfAllowed()
    }

    private fun initializeAdsIfAllowed() {
        // Used only for the log line; the check below tests the consent again.
        val canRequest = if (::adConsentInformation.isInitialized) adConsentInformation.canRequestAds() else false
        Log.d("GooseCamAds", "Checking ad initialization; initialized=$adsInitialized, canRequestAds=$canRequest")
        if (adsInitialized) return
        if (::adConsentInformation.isInitialized && adConsentInformation.canRequestAds()) {
            // Set before initialize rather than in its callback, so a call arriving before that
            // callback runs does not start a second initialization.
            adsInitialized = true
            MobileAds.initialize(this) {
                Log.d("GooseCamAds", "Google Mobile Ads initialized")
                adsReady = true
            }
        }
    }
    
    fun showAdPrivacyOptions() {
        // The listener is empty, so no state is changed after the form closes.
        UserMessagingPlatform.showPrivacyOptionsForm(this) { }
    }
}
