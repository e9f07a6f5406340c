package com.velletix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
class AdsTest {
    /** The ad network fails every load in the tests that say so in their name. */
    @get:Rule(order = 0)
    val network = TestRule { base, description ->
        AdView.loadFailure = if ("Fail" in description.methodName) LoadAdError(3, "No fill", "com.google.android.gms.ads") else null
        base
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun banner(): AdView {
        compose.waitUntil(5_000) { compose.activity.adsReady }
        compose.waitForIdle()
        return compose.activity.window.decorView.descendants().filterIsInstance<AdView>().first()
    }

    @Test
    fun afterConsentTheBannerIsShownAndLoaded() {
        val banner = banner()
        assertEquals(1, banner.loadCount)
        assertNotNull(banner.responseInfo)
    }

    @Test
    fun aFailedLoadIsRetriedOnceAfterFiveSeconds() {
        val banner = banner()
        assertEquals(1, banner.loadCount)
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(1, banner.loadCount)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(2, banner.loadCount)
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertEquals(2, banner.loadCount)
    }

    @Test
    fun thePrivacyOptionsControlOpensTheForm() {
        compose.waitUntil(5_000) { compose.activity.adPrivacyOptionsRequired }
        val shown = UserMessagingPlatform.privacyOptionsFormsShown
        compose.onNodeWithText("SETTINGS").performClick()
        compose.onNodeWithText("AD PRIVACY OPTIONS").performClick()
        assertEquals(shown + 1, UserMessagingPlatform.privacyOptionsFormsShown)
    }
}
