package com.velletix.app

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the videos in the game library folder, newest first.
 */
internal suspend fun loadClips(context: Context, clips: MutableState<List<GameClip>>) {
    clips.value = withContext(Dispatchers.IO) {
        gameLibraryFolder(context).listFiles { file -> file.isFile && file.extension.lowercase() in setOf("mp4", "mov", "m4v", "3gp", "mkv", "webm") }
            .orEmpty()
            .sortedByDescending { it.lastModified() }
            .map { file ->
                val duration = runCatching {
                    val retriever = MediaMetadataRetriever()
                    try {
                        retriever.setDataSource(file.path)
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                    } finally {
                        retriever.release()
                    }
                }.getOrNull() ?: 0L
                GameClip(Uri.fromFile(file), file.nameWithoutExtension, duration)
            }
    }
}
