// Stand-in for Media3's MediaItem (Media3 is not served here).
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val uri: Uri) {
    companion object {
        @JvmStatic
        fun fromUri(uri: Uri) = MediaItem(uri)
    }
}
