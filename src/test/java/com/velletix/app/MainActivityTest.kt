/*
 * Launches MainActivity without DeviceSetup, so the camera permission starts ungranted, then
 * checks that the Allow camera button gives way to the camera-ready status.
 */
package com.velletix.app

import android.Manifest
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun cameraScreenAsksForTheCameraThenStartsThePreview() {
        compose.onNodeWithText("Allow camera").assertExists()
        // Granted before the click, so the permission is already held when the button is tapped.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithText("Allow camera").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Camera ready · live reframing available").assertExists()
        compose.onNodeWithText("Allow camera").assertDoesNotExist()
    }
}
