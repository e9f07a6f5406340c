/*
 * Builds a Media3 edit of the clip whose only video effect is DynamicCourtCrop over the plan
 * sorted by time. It then turns Transformer's listener callbacks into one suspending call. The
 * coroutine resumes when the export completes and throws the ExportException on error, and
 * cancelling the coroutine cancels the transformer.
 */
package com.velletix.app

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Exports the clip through DynamicCourtCrop into a new file in the game library folder. Transformer
 * is driven from the main thread, which its listener calls back on.
 */
internal suspend fun exportReframedVideo(context: Context, clip: GameClip, plan: List<FramingSample>) = withContext(Dispatchers.Main) {
    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
    // The second-resolution stamp separates exports of the same clip made in different seconds;
    // the clip title goes into the name unchanged.
    val output = File(gameLibraryFolder(context), "${clip.title}_reframed_$stamp.mp4")
    val item = EditedMediaItem.Builder(MediaItem.fromUri(clip.uri))
        .setEffects(Effects(emptyList(), listOf(DynamicCourtCrop(plan.sortedBy { it.timeUs }))))
        .build()
    suspendCancellableCoroutine { continuation ->
        val transformer = Transformer.Builder(context).addListener(object : Transformer.Listener {
            override fun onCompleted(composition: Composition, exportResult: ExportResult) = continuation.resume(Unit)

            override fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) =
                continuation.resumeWithException(exportException)
        }).build()
        // The export starts before the cancel hook is registered, so a cancellation always acts on
        // a started transformer.
        transformer.start(item, output.path)
        continuation.invokeOnCancellation { transformer.cancel() }
    }
}
