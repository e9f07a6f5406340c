// Stand-in for RootEncoder's camera manager; only its frame callback type is used.
package com.pedro.encoder.input.video

import android.media.Image

class Camera2ApiManager {
    interface ImageCallback {
        fun onImageAvailable(image: Image)
    }
}
