/*
 * Keeps the library screen's state in remembered holders and passes them to loadClips,
 * runMotionCheck and runReframeExport, which fill them from coroutines in the composition's scope.
 * The list loads on first composition and reloads after an import, a refresh or a delete. A motion
 * check leaves a framing plan, and REFRAME uses it for the clip that was checked. Choosing PLAY
 * replaces the whole screen with ClipPlayer until its back action clears playing.
 */
package com.velletix.app

import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The saved games: import, refresh, delete, play, motion check and reframed export.
 */
@Composable
internal fun GameLibraryScreen(gameMode: MutableState<GameMode>, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clips = remember { mutableStateOf(emptyList<GameClip>()) }
    // The preview, plan and report are shared by every row, so each new check replaces the
    // previous one's results.
    val motionPreview = remember { mutableStateOf<Bitmap?>(null) }
    val framingPlan = remember { mutableStateOf(emptyList<FramingSample>()) }
    val motionReport = remember { mutableStateOf<String?>(null) }
    val analyzingMotion = remember { mutableStateOf(false) }
    val reframeNotice = remember { mutableStateOf<String?>(null) }
    val reframing = remember { mutableStateOf(false) }
    var playing by remember { mutableStateOf<GameClip?>(null) }
    var deleting by remember { mutableStateOf<GameClip?>(null) }
    // checked is set when MOTION CHECK is tapped and decides which single row can offer REFRAME.
    var checked by remember { mutableStateOf<GameClip?>(null) }
    // Keyed on Unit, so the initial load runs once each time this screen enters composition.
    LaunchedEffect(Unit) { loadClips(context, clips) }
    val importVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            withContext(Dispatchers.IO) {
                // Uses the provider's display name when the query returns a row. Otherwise a
                // millisecond-stamped name is used.
                val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
                    ?: "Imported_${System.currentTimeMillis()}.mp4"
                // File(name).name keeps only the last path segment, so the copy lands directly in
                // the library folder. A file with the same name is overwritten, and a null stream
                // copies nothing.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    File(gameLibraryFolder(context), File(name).name).outputStream().use { input.copyTo(it) }
                }
            }
            // This runs after the IO block has finished, so the reload sees the new file.
            loadClips(context, clips)
        }
    }

    playing?.let { clip ->
        ClipPlayer(clip) { playing = null }
        // The early return skips the list and any pending delete dialog while a clip plays.
        return
    }
    Column(Modifier.fillMaxSize().background(Color.Black).padding(12.dp)) {
        Row {
            TextButton(onClick = onBack) { Text("BACK TO CAMERA", color = Color.White) }
            TextButton(onClick = { importVideo.launch("video/*") }, content = ComposableSingletonsMainActivity.importGameVideoLabel)
            TextButton(onClick = { scope.launch { loadClips(context, clips) } }, content = ComposableSingletonsMainActivity.refreshLibraryLabel)
        }
        if (analyzingMotion.value) Text("Checking motion…", color = Color.White)
        motionReport.value?.let { Text(it, color = Color.White) }
        motionPreview.value?.let { Image(it.asImageBitmap(), contentDescription = "Motion check frame", modifier = Modifier.height(120.dp)) }
        if (reframing.value) Text("Creating reframed copy…", color = Color.White)
        reframeNotice.value?.let { Text(it, color = Color.White) }
        LazyColumn {
            // Rows are keyed by URI string, so each row's identity follows its clip across
            // reloads.
            items(clips.value, key = { it.uri.toString() }) { clip ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Whole seconds are shown as minutes and zero-padded seconds. For example,
                    // 125400 ms gives 125 s, shown as 2:05.
                    val seconds = clip.durationMs / 1000
                    Text("${clip.title} · ${seconds / 60}:${"%02d".format(seconds % 60)}", color = Color.White, modifier = Modifier.weight(1f))
                    TextButton(onClick = { playing = clip }) { Text("PLAY", color = Color.White) }
                    // The flag is set before launching, so every MOTION CHECK button is disabled
                    // at once. runMotionCheck receives the flag together with the result holders.
                    TextButton(enabled = !analyzingMotion.value, onClick = {
                        checked = clip
                        analyzingMotion.value = true
                        scope.launch { runMotionCheck(context, clip, gameMode, motionPreview, framingPlan, motionReport, analyzingMotion) }
                    }) { Text("MOTION CHECK", color = Color.White) }
                    // Enabled only on the last checked clip, when a plan exists and no export is
                    // running. The plan list is read at tap time.
                    TextButton(enabled = checked == clip && framingPlan.value.isNotEmpty() && !reframing.value, onClick = {
                        reframing.value = true
                        scope.launch { runReframeExport(context, clip, framingPlan.value, reframeNotice, reframing, clips) }
                    }) { Text("REFRAME", color = Color.White) }
                    TextButton(onClick = { deleting = clip }) { Text("DELETE", color = Red) }
                }
            }
        }
    }
    // The dialog closes first, then the file at the URI's path is deleted and the list reloads
    // whether or not the delete succeeded.
    deleting?.let { clip ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = ComposableSingletonsMainActivity.deleteClipTitle,
            text = { Text(clip.title) },
            confirmButton = {
                TextButton(onClick = {
                    deleting = null
                    clip.uri.path?.let { File(it).delete() }
                    scope.launch { loadClips(context, clips) }
                }, content = ComposableSingletonsMainActivity.deleteLabel)
            },
            dismissButton = { TextButton(onClick = { deleting = null }, content = ComposableSingletonsMainActivity.cancelLabel) },
        )
    }
}
