package com.velletix.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.pedro.library.view.OpenGlView

/**
 * The camera screen: the preview, the session that owns the camera, and the controls around it.
 */
@Composable
fun GooseCamApp() {
    val context = LocalContext.current
    val activity = context as MainActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val prefs = remember { context.getSharedPreferences("goose_cam", android.content.Context.MODE_PRIVATE) }
    val status = remember { mutableStateOf("Camera starting…") }
    val videoQuality = remember { mutableStateOf(prefs.getString("video_quality", "1080p") ?: "1080p") }
    var cameraGranted by remember { mutableStateOf(granted(activity, Manifest.permission.CAMERA)) }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted = it }
    val session = remember { LiveStreamingSession(context, granted(activity, Manifest.permission.RECORD_AUDIO), false) { status.value = it } }
    DisposableEffect(session) { LiveSessionDisposable(session) }
    var previewView by remember { mutableStateOf<OpenGlView?>(null) }
    LaunchedEffect(previewView, videoQuality.value) { previewView?.let { session.startPreview(it, videoQuality.value) } }
    DisposableEffect(lifecycleOwner, session) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) session.resumePreview() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        if (cameraGranted) {
            AndroidView(factory = { OpenGlView(it).also { view -> previewView = view } }, modifier = Modifier.fillMaxSize())
        } else {
            Button(onClick = { cameraPermission.launch(Manifest.permission.CAMERA) }, modifier = Modifier.align(Alignment.Center), content = ComposableSingletonsMainActivity.`lambda-4`)
        }
        Column(Modifier.align(Alignment.TopStart).padding(12.dp)) {
            Text(status.value, color = Color.White)
        }
    }
}

private fun granted(activity: MainActivity, permission: String) =
    ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
