// Stand-in for RootEncoder's CameraX video source. The camera is a device, so no frames arrive by
// themselves: a caller hands frames to the registered imageCallback.
package com.pedro.extrasources

import android.content.Context
import android.util.Range
import com.pedro.encoder.input.video.Camera2ApiManager

class CameraXSource(context: Context) {
    val zoomRange: Range<Float> = Range(1f, 8f)

    var zoom = 1f
        private set

    var imageCallback: Camera2ApiManager.ImageCallback? = null
        private set

    fun setZoom(level: Float) {
        zoom = level.coerceIn(zoomRange.lower, zoomRange.upper)
    }

    fun addImageListener(width: Int, height: Int, format: Int, autoClose: Boolean, listener: Camera2ApiManager.ImageCallback) {
        imageCallback = listener
    }
}
