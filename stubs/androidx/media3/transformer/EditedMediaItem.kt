// Stand-in for Media3's EditedMediaItem.
package androidx.media3.transformer

import androidx.media3.common.MediaItem

class EditedMediaItem private constructor(val mediaItem: MediaItem, val effects: Effects) {
    /**
     * Only effects can be set here; Media3's builder also offers setRemoveAudio and similar
     * setters.
     */
    class Builder(private val mediaItem: MediaItem) {
        private var effects = Effects(emptyList(), emptyList())

        fun setEffects(effects: Effects) = apply { this.effects = effects }

        fun build() = EditedMediaItem(mediaItem, effects)
    }
}
