/*
 * Composes the camera screen around one LiveStreamingSession, rebuilt whenever microphone
 * permission or video quality changes. Each new session gets the current mode and corners, starts
 * on the preview view, resumes on ON_RESUME and is handed to LiveSessionDisposable when replaced.
 * Local helpers turn taps, remote commands and dialog results into session calls plus Compose
 * state. YouTube authorisation and broadcasting, device linking through a local RTMP server and
 * LocalRemoteControlServer, and beta update checks run in the composition's coroutine scope. While
 * showLibrary is true, GameLibraryScreen is drawn instead of the camera layout.
 */
package com.velletix.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import com.pedro.library.view.OpenGlView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The camera screen: the preview, the session that owns the camera, and the controls around it.
 * The game library replaces it while open.
 */
@Composable
fun GooseCamApp() {
    val context = LocalContext.current
    // The cast throws unless the host is MainActivity. The activity supplies the window flags, ads
    // readiness and Google authorisation.
    val activity = context as MainActivity
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Used only to move remote commands onto the main thread; see onRemoteCommand.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    val prefs = remember { context.getSharedPreferences("goose_cam", Context.MODE_PRIVATE) }
    val notice = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("Camera starting…") }
    // Mode and quality start from preferences, with 1080p when no quality is stored. On a first
    // run GameMode.from receives null.
    val gameMode = remember { mutableStateOf(GameMode.from(prefs.getString("game_mode", null))) }
    val videoQuality = remember { mutableStateOf(prefs.getString("video_quality", "1080p") ?: "1080p") }
    // The token is held only in memory, so every new composition starts disconnected from YouTube.
    val youtubeAccessToken = remember { mutableStateOf<String?>(null) }
    val youtubeConnected = remember { mutableStateOf(false) }
    val currentYouTubeBroadcast = remember { mutableStateOf<String?>(null) }
    fun isGranted(permission: String) = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    // Permission flags are read once and then change only through the request launchers' results.
    var cameraGranted by remember { mutableStateOf(isGranted(Manifest.permission.CAMERA)) }
    var microphoneGranted by remember { mutableStateOf(isGranted(Manifest.permission.RECORD_AUDIO)) }
    var microphoneMuted by remember { mutableStateOf(prefs.getBoolean("microphone_muted", false)) }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { cameraGranted = it }
    val microphonePermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { microphoneGranted = it }
    var recording by remember { mutableStateOf(false) }
    var live by remember { mutableStateOf(false) }
    // Default quadrilaterals are fractions of the preview, clockwise from top left. For example,
    // the court spans 8%-92% across at 28% down and 4%-96% at 78% down.
    var courtCorners by remember { mutableStateOf(listOf(0.08f to 0.28f, 0.92f to 0.28f, 0.96f to 0.78f, 0.04f to 0.78f)) }
    var scoreboardCorners by remember { mutableStateOf(listOf(0.34f to 0.025f, 0.66f to 0.025f, 0.66f to 0.18f, 0.34f to 0.18f)) }
    // Stays false until the scoreboard is mapped, and is passed with its corners to every new
    // session.
    var scoreboardMapped by remember { mutableStateOf(false) }
    var mapping by remember { mutableStateOf<String?>(null) }
    var showLibrary by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    var remoteServer by remember { mutableStateOf<LocalRemoteControlServer?>(null) }
    var linkUrl by remember { mutableStateOf<String?>(null) }
    var linkDialogOpen by remember { mutableStateOf(false) }
    var youtubeProblem by remember { mutableStateOf<String?>(null) }
    var betaOffer by remember { mutableStateOf<BetaUpdate?>(null) }

    // The microphone and the video mode are fixed when a session is built, so a change builds a new one.
    val session = remember(microphoneGranted, videoQuality.value) {
        // microphoneMuted is read only when the session is built; later changes reach it through
        // setMicrophoneMuted in the settings callback.
        LiveStreamingSession(context, microphoneGranted, microphoneMuted) { status.value = it }.apply {
            setGameMode(gameMode.value)
            setCourtCorners(courtCorners)
            setScoreboardCorners(scoreboardCorners, scoreboardMapped)
        }
    }
    DisposableEffect(session) { LiveSessionDisposable(session) }
    var previewView by remember { mutableStateOf<OpenGlView?>(null) }
    // Waits for both a session and the view from the AndroidView factory. A new session or a new
    // view restarts the preview with the quality current at that moment.
    LaunchedEffect(session, previewView) { previewView?.let { session.startPreview(it, videoQuality.value) } }
    DisposableEffect(lifecycleOwner, session) {
        // Only ON_RESUME is handled, so returning to the app resumes the preview without
        // rebuilding the session.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) session.resumePreview() }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // Recording, an RTMP stream or an active YouTube broadcast each keep the display awake. The
    // flag is added here, and the disposable runs whenever the value changes.
    val keepScreenOn = recording || live || currentYouTubeBroadcast.value != null
    DisposableEffect(keepScreenOn) {
        if (keepScreenOn) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        KeepScreenOnDisposable(activity)
    }

    // Writes to a second-stamped file in the library folder. The completion callback clears
    // recording and reports the saved name, or a failure when it gets null. recording turns on
    // only when startRecording reports success.
    fun startRecordingNow(): Boolean {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(gameLibraryFolder(context), "GooseCam_$stamp.mp4")
        val started = session.startRecording(file.path) { path ->
            recording = false
            notice.value = if (path != null) "Game saved: ${File(path).name}" else "Recording failed; the game was not saved."
        }
        if (started) recording = true
        return started
    }

    // Updates the shared state, the live session and the stored preference, so the next launch
    // starts in the same mode.
    fun setMode(mode: GameMode) {
        gameMode.value = mode
        session.setGameMode(mode)
        prefs.edit().putString("game_mode", mode.value).apply()
    }

    // Any region other than "play" is treated as the scoreboard. Mapping it sets scoreboardMapped,
    // which nothing shown here resets.
    fun applyCorners(region: String, points: List<Pair<Float, Float>>) {
        if (region == "play") {
            courtCorners = points
            session.setCourtCorners(points)
        } else {
            scoreboardCorners = points
            scoreboardMapped = true
            session.setScoreboardCorners(points, true)
        }
    }

    // Clears onConnected before stopping, so a callback set for a YouTube stream does not stay
    // attached to the session.
    fun stopLiveNow() {
        session.onConnected = null
        session.stopLive()
        live = false
    }

    // The server calls this on its own thread; the work runs on the main thread like a tap.
    fun onRemoteCommand(command: RemoteCommand): RemoteCommandResult = FutureTask {
        when (command.action) {
            "record" -> if (startRecordingNow()) RemoteCommandResult(true, null)
            else RemoteCommandResult(false, "Recording could not start; the camera may already be recording.")
            "stop" -> RemoteCommandResult(true, null).also { session.stopRecording() }
            "mode" -> RemoteCommandResult(true, null).also { setMode(GameMode.from(command.mode)) }
            else -> RemoteCommandResult(true, null).also { applyCorners(command.region ?: "play", command.corners.orEmpty()) }
        }
    }.also { mainHandler.post(it) }.get(5, TimeUnit.SECONDS)

    // Runs after every successful composition, so the server always holds an onRemoteCommand
    // closure over the current session and state.
    SideEffect { remoteServer?.setCommandHandler(::onRemoteCommand) }
    // Pushes a fresh snapshot whenever a keyed value changes. Corners are sent as nested [x, y]
    // arrays, for example [[0.08,0.28],[0.92,0.28],...].
    LaunchedEffect(remoteServer, recording, live, gameMode.value, courtCorners, scoreboardCorners) {
        fun json(points: List<Pair<Float, Float>>) = JSONArray(points.map { JSONArray(listOf(it.first, it.second)) })
        remoteServer?.updateState(
            JSONObject().put("recording", recording).put("live", live).put("mode", gameMode.value.value)
                .put("playCorners", json(courtCorners)).put("scoreboardCorners", json(scoreboardCorners)),
        )
    }
    // With no server the effect still returns an empty disposal, because DisposableEffect requires
    // one.
    DisposableEffect(remoteServer) { remoteServer?.let { RemoteControlServerDisposable(it) } ?: onDispose { } }

    // Starts the local RTMP server first. On success it starts the control server with a viewer
    // address on port 8889, publishes to the local endpoint with a remote preview, and opens the
    // link dialog. mapCatching turns an exception in those steps into a failure shown as a notice.
    fun linkDevice() {
        session.startLocalRtmpServer { result ->
            result.mapCatching { endpoints ->
                val server = LocalRemoteControlServer(context, ::onRemoteCommand)
                linkUrl = server.start(endpoints.ipAddress, "http://${endpoints.ipAddress}:8889/${endpoints.streamPath}/whep")
                remoteServer = server
                linkDialogOpen = true
                session.onConnected = null
                live = session.startLive(endpoints.publishUrl, "Linked device", remotePreview = true)
                session.setRemotePreviewOnly(true)
            }.onFailure { notice.value = it.localizedMessage ?: "The local RTMP server could not start." }
        }
    }

    // Tears down in reverse of linkDevice: the control server first, then the stream, then the
    // local RTMP server.
    fun stopLink() {
        remoteServer?.stop()
        remoteServer = null
        linkUrl = null
        stopLiveNow()
        session.setRemotePreviewOnly(false)
        session.stopLocalRtmpServer()
    }

    // Creates the broadcast on the IO dispatcher and then publishes to its RTMP URL. If
    // clearExpiredYouTubeAccessToken recognises the error, the token is dropped and its own notice
    // shown; any other error gets the generic notice.
    fun startYouTubeLive(token: String) {
        scope.launch {
            notice.value = "Creating the YouTube broadcast…"
            try {
                val broadcast = withContext(Dispatchers.IO) { createBroadcastInBackground(token, videoQuality) }
                currentYouTubeBroadcast.value = broadcast.id
                // Set before startLive, so the confirmation callback is already in place when the
                // stream connects.
                session.onConnected = {
                    scope.launch { confirmBroadcastLive(token, notice, broadcast, gameMode, activity, youtubeAccessToken, youtubeConnected) }
                }
                live = session.startLive(broadcast.rtmpUrl, "YouTube")
            } catch (e: Exception) {
                if (!activity.clearExpiredYouTubeAccessToken(youtubeAccessToken, youtubeConnected, notice, token, e)) {
                    notice.value = "Couldn't create the YouTube broadcast: ${e.localizedMessage ?: "request failed"}"
                }
            }
        }
    }

    // An active broadcast with a token is stopped, and the broadcast is then finished in the
    // background. A token without a broadcast starts a new one. With no token, Google is asked for
    // the YouTube scope, and a granted token is stored before going live with it.
    fun toggleYouTubeLive() {
        val broadcastId = currentYouTubeBroadcast.value
        val token = youtubeAccessToken.value
        when {
            broadcastId != null && token != null -> {
                stopLiveNow()
                notice.value = "YouTube broadcast ended."
                scope.launch { finishRecordingBroadcast(token, broadcastId, notice, currentYouTubeBroadcast) }
            }
            token != null -> startYouTubeLive(token)
            else -> Identity.getAuthorizationClient(activity)
                .authorize(AuthorizationRequest.builder().setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/youtube"))).build())
                .addOnSuccessListener { result ->
                    val granted = result.accessToken
                    if (granted == null) {
                        // A successful result can still lack a token, which is reported in the
                        // dialog rather than treated as connected.
                        youtubeProblem = "Google did not grant access to YouTube for this account."
                    } else {
                        youtubeAccessToken.value = granted
                        youtubeConnected.value = true
                        startYouTubeLive(granted)
                    }
                }
                .addOnFailureListener { youtubeProblem = it.localizedMessage ?: "Google sign-in is unavailable on this phone." }
        }
    }

    // Only a versionCode strictly higher than the installed long version code opens the offer
    // dialog; an equal or lower one reports up to date.
    fun checkForUpdate() {
        scope.launch {
            try {
                val latest = latestBetaUpdate()
                val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
                if (latest.versionCode > installed) betaOffer = latest else notice.value = "GOOSE CAM is up to date."
            } catch (e: Exception) {
                notice.value = "Update check failed: ${e.localizedMessage ?: "no answer"}"
            }
        }
    }

    // Clears the offer first so the dialog closes. It then calls downloadBetaApkFile into
    // cache/updates, passing whether the device lists arm64-v8a. Finally it hands the APK to the
    // package installer through the app's FileProvider with read permission on the content URI.
    fun installUpdate(latest: BetaUpdate) {
        betaOffer = null
        scope.launch {
            notice.value = "Downloading beta ${latest.versionName}…"
            try {
                val directory = File(context.cacheDir, "updates").apply { mkdirs() }
                val apk = downloadBetaApkFile(latest, Build.SUPPORTED_ABIS.contains("arm64-v8a"), directory)
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
                context.startActivity(
                    Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
                // This notice follows only a successful start of the installer activity; the
                // install itself is confirmed by the user.
                notice.value = "Beta ${latest.versionName} downloaded · confirm the install."
            } catch (e: Exception) {
                notice.value = "Update download failed: ${e.localizedMessage ?: "download error"}"
            }
        }
    }

    if (showLibrary) {
        GameLibraryScreen(gameMode) { showLibrary = false }
    } else {
        Row(Modifier.fillMaxSize().background(Color.Black)) {
            Box(Modifier.weight(1f).fillMaxHeight()) {
                if (cameraGranted) {
                    // The factory publishes the view into previewView, which keys the
                    // LaunchedEffect that starts the preview.
                    AndroidView(factory = { OpenGlView(it).also { view -> previewView = view } }, modifier = Modifier.fillMaxSize())
                } else {
                    Button(onClick = { cameraPermission.launch(Manifest.permission.CAMERA) }, modifier = Modifier.align(Alignment.Center), content = ComposableSingletonsMainActivity.allowCameraLabel)
                }
                // mapping selects which corner list the overlay edits, and DONE MAPPING clears it.
                mapping?.let { region ->
                    CourtMappingOverlay(if (region == "play") courtCorners else scoreboardCorners, { points -> applyCorners(region, points) }) { mapping = null }
                }
                Column(Modifier.align(Alignment.TopStart).padding(12.dp)) {
                    Text(status.value, color = Color.White)
                    if (notice.value.isNotBlank()) Text(notice.value, color = Red)
                }
                Row(Modifier.align(Alignment.BottomStart)) {
                    GameMode.entries.forEach { mode ->
                        TextButton(onClick = { setMode(mode) }) { Text(mode.label, color = if (mode == gameMode.value) Red else Color.White) }
                    }
                }
                // The banner is composed only once the activity reports ads as ready.
                if (activity.adsReady) AdBanner(Modifier.align(Alignment.TopEnd))
            }
            Column(Modifier.width(200.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(8.dp)) {
                // One button toggles recording; a failed start shows a notice instead of changing
                // state.
                TextButton(onClick = { if (recording) session.stopRecording() else if (!startRecordingNow()) notice.value = "Recording could not start." }) {
                    Text(if (recording) "STOP RECORDING" else "RECORD", color = Color.White)
                }
                // While YouTube is live, its own control ends the broadcast.
                TextButton(enabled = currentYouTubeBroadcast.value == null, onClick = {
                    val url = PublishUrlStore.read(prefs)
                    when {
                        live -> stopLiveNow()
                        // A blank stored URL blocks going live. Otherwise onConnected is cleared
                        // and live takes whatever startLive returns.
                        url.isBlank() -> notice.value = "Set your RTMP/RTMPS publish URL in SETTINGS first."
                        else -> {
                            session.onConnected = null
                            live = session.startLive(url, "RTMP")
                        }
                    }
                }) { Text(if (live) "END LIVE" else "GO LIVE", color = Color.White) }
                TextButton(onClick = ::toggleYouTubeLive) {
                    Text(if (currentYouTubeBroadcast.value != null) "END YOUTUBE LIVE" else "YOUTUBE LIVE", color = Color.White)
                }
                TextButton(onClick = { mapping = "play" }) { Text("MAP ${gameMode.value.playAreaName.uppercase()}", color = Color.White) }
                TextButton(onClick = { mapping = "scoreboard" }) { Text("MAP SCOREBOARD", color = Color.White) }
                TextButton(onClick = { showLibrary = true }) { Text("GAME LIBRARY", color = Color.White) }
                // The first tap links a device; while a server exists, later taps only reopen the
                // link dialog.
                TextButton(onClick = { if (remoteServer == null) linkDevice() else linkDialogOpen = true }, content = ComposableSingletonsMainActivity.linkDeviceLabel)
                TextButton(onClick = { showSettings = true }, content = ComposableSingletonsMainActivity.settingsLabel)
                TextButton(onClick = ::checkForUpdate) { Text("CHECK FOR UPDATE", color = Color.White) }
            }
        }
    }

    if (showSettings) {
        // Muting is saved and applied to the running session. Unlike quality or permission, muting
        // does not rebuild the session.
        SettingsDialog(
            activity, prefs, videoQuality, microphoneMuted, microphoneGranted,
            onMicrophoneMuted = { muted ->
                microphoneMuted = muted
                prefs.edit().putBoolean("microphone_muted", muted).apply()
                session.setMicrophoneMuted(muted)
            },
            onRequestMicrophone = { microphonePermission.launch(Manifest.permission.RECORD_AUDIO) },
        ) { showSettings = false }
    }
    // Shown only while a link exists and the dialog is open. CHANGE LINK keeps the current link
    // when there is no server or changeLink returns null.
    linkUrl?.takeIf { linkDialogOpen }?.let { link ->
        AlertDialog(
            onDismissRequest = { linkDialogOpen = false },
            title = { Text("Open this link on the other device") },
            text = { Text(link) },
            confirmButton = {
                TextButton(onClick = { linkUrl = remoteServer?.changeLink() ?: link }, content = ComposableSingletonsMainActivity.changeLinkLabel)
                TextButton(onClick = { linkDialogOpen = false }, content = ComposableSingletonsMainActivity.linkDoneLabel)
            },
            dismissButton = { TextButton(onClick = ::stopLink, content = ComposableSingletonsMainActivity.stopLinkLabel) },
        )
    }
    youtubeProblem?.let { problem ->
        AlertDialog(
            onDismissRequest = { youtubeProblem = null },
            title = ComposableSingletonsMainActivity.youtubeAccessTitle,
            text = { Text(problem) },
            confirmButton = { TextButton(onClick = { youtubeProblem = null }, content = ComposableSingletonsMainActivity.youtubeAccessOkLabel) },
        )
    }
    // Closing this dialog or choosing LATER only clears the offer; nothing is downloaded until
    // DOWNLOAD AND INSTALL is tapped.
    betaOffer?.let { latest ->
        AlertDialog(
            onDismissRequest = { betaOffer = null },
            title = { Text("Beta ${latest.versionName} is available") },
            text = { Text(latest.notes) },
            confirmButton = { TextButton(onClick = { installUpdate(latest) }) { Text("DOWNLOAD AND INSTALL", color = Red) } },
            dismissButton = { TextButton(onClick = { betaOffer = null }) { Text("LATER") } },
        )
    }
}
