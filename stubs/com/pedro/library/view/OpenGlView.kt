// Stand-in for RootEncoder's preview surface. It remembers the stream that previews into it.
package com.pedro.library.view

import android.content.Context
import android.view.SurfaceView
import com.pedro.library.rtmp.RtmpStream

class OpenGlView(context: Context) : SurfaceView(context) {
    var stream: RtmpStream? = null
}
