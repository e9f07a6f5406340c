package com.velletix.app

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * The publish URL is saved, encrypted, when the dialog closes; the other settings apply at once.
 */
@Composable
internal fun SettingsDialog(
    activity: MainActivity,
    prefs: SharedPreferences,
    videoQuality: MutableState<String>,
    microphoneMuted: Boolean,
    microphoneGranted: Boolean,
    onMicrophoneMuted: (Boolean) -> Unit,
    onRequestMicrophone: () -> Unit,
    onDone: () -> Unit,
) {
    var url by remember { mutableStateOf(PublishUrlStore.read(prefs)) }
    var urlShown by remember { mutableStateOf(false) }
    val orientation = prefs.getString("camera_orientation", "landscape")
    fun close() {
        PublishUrlStore.save(prefs, url)
        onDone()
    }
    @Composable
    fun Choice(label: String, selected: Boolean, onClick: () -> Unit) =
        TextButton(onClick = onClick) { Text(label, color = if (selected) Red else Color.Gray) }

    AlertDialog(
        onDismissRequest = ::close,
        title = { Text("SETTINGS") },
        text = {
            Column {
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    label = ComposableSingletonsMainActivity.publishUrlLabel,
                    placeholder = ComposableSingletonsMainActivity.publishUrlPlaceholder,
                    supportingText = ComposableSingletonsMainActivity.publishUrlSupportingText,
                    singleLine = true,
                    visualTransformation = if (urlShown) VisualTransformation.None else PasswordVisualTransformation(),
                    trailingIcon = { TextButton(onClick = { urlShown = !urlShown }) { Text(if (urlShown) "HIDE" else "SHOW") } },
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Video quality")
                    listOf("720p", "1080p").forEach { quality ->
                        Choice(quality, videoQuality.value == quality) {
                            videoQuality.value = quality
                            prefs.edit().putString("video_quality", quality).apply()
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Camera orientation")
                    listOf("landscape", "portrait").forEach { choice ->
                        Choice(choice.uppercase(), orientation == choice) {
                            if (orientation != choice) {
                                // commit, not apply: the activity is recreated at once and reads it in onCreate.
                                prefs.edit().putString("camera_orientation", choice).commit()
                                activity.recreate()
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Mute microphone")
                    Switch(checked = microphoneMuted, onCheckedChange = onMicrophoneMuted)
                }
                if (!microphoneGranted) TextButton(onClick = onRequestMicrophone) { Text("ALLOW MICROPHONE", color = Red) }
                if (activity.adPrivacyOptionsRequired) {
                    TextButton(onClick = activity::showAdPrivacyOptions, content = ComposableSingletonsMainActivity.adPrivacyOptionsLabel)
                }
            }
        },
        confirmButton = { TextButton(onClick = ::close, content = ComposableSingletonsMainActivity.settingsDoneLabel) },
    )
}
