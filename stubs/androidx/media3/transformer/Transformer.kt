// Stand-in for Media3's Transformer. The encoder is a renderer, not rebuilt here: the export reads
// the input's size and length, configures each MatrixTransformation with that size, asks it for the
// matrix at each frame time (30 per second), writes the input's bytes to the output file, and
// reports completion or the error to the listeners on the thread that built the Transformer.
package androidx.media3.transformer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import androidx.media3.common.util.Size
import java.io.File

class Transformer private constructor(private val context: Context, private val listeners: List<Listener>) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) = Unit

        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) = Unit
    }

    class Builder(private val context: Context) {
        private val listeners = mutableListOf<Listener>()

        fun addListener(listener: Listener) = apply { listeners += listener }

        fun build() = Transformer(context, listeners.toList())
    }

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    @Volatile
    private var cancelled = false

    /**
     * No thread or in-progress check is made here, whereas Media3 throws IllegalStateException
     * when start is called off the Transformer's looper thread or while an export is running.
     */
    fun start(editedMediaItem: EditedMediaItem, path: String) {
        val composition = Composition(editedMediaItem)
        val result = ExportResult()
        val uri = editedMediaItem.mediaItem.uri
        Thread({
            val output = File(path)
            try {
                val retriever = MediaMetadataRetriever()
                val (width, height, durationMs) = try {
                    retriever.setDataSource(context, uri)
                    listOf(
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                        MediaMetadataRetriever.METADATA_KEY_DURATION,
                    ).map { key -> retriever.extractMetadata(key)?.toLongOrNull() ?: throw ExportException("The input has no readable video track") }
                } finally {
                    retriever.release()
                }
                val size = editedMediaItem.effects.videoEffects.fold(Size(width.toInt(), height.toInt())) { input, effect ->
                    effect.configure(input.width, input.height)
                }
                for (timeUs in 0..durationMs * 1000 step 33_333L) {
                    if (cancelled) return@Thread
                    editedMediaItem.effects.videoEffects.forEach { it.getMatrix(timeUs) }
                }
                val input = context.contentResolver.openInputStream(uri) ?: throw ExportException("The input cannot be opened")
                input.use { stream -> output.outputStream().use { stream.copyTo(it) } }
                result.width = size.width
                result.height = size.height
                result.durationMs = durationMs
                result.fileSizeBytes = output.length()
                handler.post { listeners.forEach { it.onCompleted(composition, result) } }
            } catch (e: Exception) {
                output.delete()
                val error = e as? ExportException ?: ExportException(e.localizedMessage ?: "Export failed", e)
                handler.post { listeners.forEach { it.onError(composition, result, error) } }
            }
        }, "transformer-stand-in").start()
    }

    fun cancel() {
        cancelled = true
    }
}
