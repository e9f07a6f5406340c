package com.velletix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * Each lambda is a single val on an object, so every use gets the same instance on each
 * recomposition instead of a new one.
 */
internal object ComposableSingletonsMainActivity {
    val `lambda-1`: @Composable () -> Unit = @Composable {
        GooseCamApp()
    }

    /**
     * The RowScope receiver means these can only be passed where the content runs inside a Row, as
     * button and dialog-action slots do.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = @Composable {
        Text("SETTINGS", color = Red, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = @Composable {
        // The newline splits the label onto two centered lines; an 11sp line height on 9sp text
        // keeps the pair compact.
        Text(
            "LINK\nDEVICE",
            color = Color.White,
            fontSize = 9.sp,
            lineHeight = 11.sp,
            textAlign = TextAlign.Center,
        )
    }

    val `lambda-4`: @Composable RowScope.() -> Unit = @Composable {
        Text("Allow camera")
    }

    val `lambda-5`: @Composable RowScope.() -> Unit = @Composable {
        Text("BACK TO GAME LIST")
    }

    val `lambda-6`: @Composable RowScope.() -> Unit = @Composable {
        Text("IMPORT GAME VIDEO")
    }

    val `lambda-7`: @Composable RowScope.() -> Unit = @Composable {
        Text("REFRESH LIBRARY")
    }

    /**
     * No RowScope receiver, so these fit slots taking a plain composable, unlike the RowScope
     * ones.
     */
    val `lambda-8`: @Composable () -> Unit = @Composable {
        Text("RTMP/RTMPS publish URL")
    }

    val `lambda-9`: @Composable () -> Unit = @Composable {
        Text("rtmps://server/app/stream-key")
    }

    val `lambda-10`: @Composable () -> Unit = @Composable {
        Text("Enter the full server/app/stream-key URL. It is encrypted on this device and hidden by default.")
    }

    val `lambda-11`: @Composable RowScope.() -> Unit = @Composable {
        Text("AD PRIVACY OPTIONS", color = Red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    val `lambda-12`: @Composable RowScope.() -> Unit = @Composable {
        Text("DONE", color = Red)
    }

    val `lambda-13`: @Composable RowScope.() -> Unit = @Composable {
        Text("CHANGE LINK", color = Red, fontWeight = FontWeight.Bold)
    }

    val `lambda-14`: @Composable RowScope.() -> Unit = @Composable {
        Text("DONE", color = Red)
    }

    val `lambda-15`: @Composable RowScope.() -> Unit = @Composable {
        Text("STOP LINK", color = Red, fontWeight = FontWeight.Bold)
    }

    val `lambda-16`: @Composable () -> Unit = @Composable {
        Text("Set up YouTube access")
    }

    val `lambda-17`: @Composable RowScope.() -> Unit = @Composable {
        Text("OK", color = Red)
    }

    val `lambda-18`: @Composable () -> Unit = @Composable {
        Text("Delete this clip?")
    }

    val `lambda-19`: @Composable RowScope.() -> Unit = @Composable {
        Text("DELETE", color = Red)
    }

    val `lambda-20`: @Composable RowScope.() -> Unit = @Composable {
        Text("CANCEL")
    }

    val `lambda-21`: @Composable RowScope.() -> Unit = @Composable {
        Text("■ STOP", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }

    val `lambda-22`: @Composable RowScope.() -> Unit = @Composable {
        // The leading character is the Unicode minus sign (U+2212), not an ASCII hyphen, so
        // searching for "-5s" will not match it.
        Text("−5s", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    val `lambda-23`: @Composable RowScope.() -> Unit = @Composable {
        Text("+5s", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}
