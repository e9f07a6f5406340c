package com.velletix.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.security.Security
import standin.keystore.AndroidKeyStoreProvider

/**
 * The app's start on its host: launches MainActivity under Robolectric with the stand-ins and
 * prints the texts that its first screen shows. Run by the README's start command; it is not one
 * of the tests.
 */
@RunWith(AndroidJUnit4::class)
class Start {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // As the device's platform and package installer would: the keystore, and where the native server lies.
        Security.addProvider(AndroidKeyStoreProvider())
        System.getProperty("goosecam.nativeLibraryDir")?.let { compose.activity.applicationInfo.nativeLibraryDir = it }
        compose.waitForIdle()
        println("GOOSE CAM first screen:")
        compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { text -> println("  $text") }
    }
}
