// Stand-in for RootEncoder's preview surface. It remembers the stream that previews into it, and
// its holder hands out a surface, as a device's does once the view is laid out.
package com.pedro.library.view

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.pedro.library.rtmp.RtmpStream

class OpenGlView(context: Context) : SurfaceView(context) {
    var stream: RtmpStream? = null

    private val standInSurface = Surface(SurfaceTexture(0))
    private val standInHolder: SurfaceHolder = object : SurfaceHolder by super.getHolder() {
        override fun getSurface(): Surface = standInSurface
    }

    override fun getHolder(): SurfaceHolder = standInHolder
}
