// Stand-in for RootEncoder's GL filter base class. The stand-in has no renderer, so nothing calls
// these hooks here; on a device the renderer calls them on its GL thread.
package com.pedro.encoder.input.gl.render.filters

import android.content.Context

abstract class BaseFilterRender {
    /** Texture that the previous stage of the chain drew, which this filter samples. */
    var previousTexId = 0

    abstract fun initGlFilter(context: Context)

    abstract fun drawFilter()

    abstract fun release()
}
