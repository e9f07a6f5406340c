/*
 * Holds prebuilt composable lambdas as properties of one object: the app's root content and the
 * fixed text used by buttons, text fields, dialog titles and playback controls. Screens pass these
 * values into component slots instead of writing the Text calls inline. Labels with a RowScope
 * receiver fill button content, and the receiverless ones fill text-field and dialog slots.
 */
package com.velletix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Each property is initialized once, when the object first loads, so every caller receives the
 * same lambda instance on every recomposition.
 */
internal object ComposableSingletonsMainActivity {
    /**
     * Root content: draws the whole GooseCamApp UI.
     */
    val appContent: @Composable () -> Unit = @Composable {
        GooseCamApp()
    }

    /**
     * The RowScope receiver matches the content slot of row-based components such as Material3
     * Button, so the label can be passed there directly.
     */
    val settingsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("SETTINGS", color = Red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The newline stacks the two words on centered lines, and an 11sp line height on 9sp text
     * keeps the pair compact.
     */
    val linkDeviceLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            "LINK\nDEVICE",
            color = Color.White,
            fontSize = 9.sp,
            lineHeight = 11.sp,
            textAlign = TextAlign.Center,
        )
    }

    val allowCameraLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Allow camera")
    }

    val backToGameListLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("BACK TO GAME LIST")
    }

    val importGameVideoLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("IMPORT GAME VIDEO")
    }

    val refreshLibraryLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("REFRESH LIBRARY")
    }

    /**
     * Receiverless lambdas fit text-field label, placeholder and supporting-text slots, which take
     * plain composable content.
     */
    val publishUrlLabel: @Composable () -> Unit = @Composable {
        Text("RTMP/RTMPS publish URL")
    }

    val publishUrlPlaceholder: @Composable () -> Unit = @Composable {
        Text("rtmps://server/app/stream-key")
    }

    val publishUrlSupportingText: @Composable () -> Unit = @Composable {
        Text("Enter the full server/app/stream-key URL. It is encrypted on this device and hidden by default.")
    }

    val adPrivacyOptionsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("AD PRIVACY OPTIONS", color = Red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * The settings and link dialogs each have their own DONE label, even though both draw the same
     * red text.
     */
    val settingsDoneLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("DONE", color = Red)
    }

    val changeLinkLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("CHANGE LINK", color = Red, fontWeight = FontWeight.Bold)
    }

    val linkDoneLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("DONE", color = Red)
    }

    val stopLinkLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("STOP LINK", color = Red, fontWeight = FontWeight.Bold)
    }

    val youtubeAccessTitle: @Composable () -> Unit = @Composable {
        Text("Set up YouTube access")
    }

    val youtubeAccessOkLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("OK", color = Red)
    }

    val deleteClipTitle: @Composable () -> Unit = @Composable {
        Text("Delete this clip?")
    }

    val deleteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("DELETE", color = Red)
    }

    val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("CANCEL")
    }

    val stopPlaybackLabel: @Composable RowScope.() -> Unit = @Composable {
        // Playback controls use small bold white text; the "−5s" label uses a Unicode minus sign,
        // not a hyphen.
        Text("■ STOP", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }

    val backFiveSecondsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("−5s", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    val forwardFiveSecondsLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("+5s", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
