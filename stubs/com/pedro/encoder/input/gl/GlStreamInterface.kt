// Stand-in for RootEncoder's GL pipeline: it keeps the filter chain it is given and renders nothing.
package com.pedro.encoder.input.gl

import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.utils.gl.AspectRatioMode

class GlStreamInterface {
    val filters = mutableListOf<BaseFilterRender>()

    fun clearFilters() = filters.clear()

    fun addFilter(filter: BaseFilterRender) {
        filters.add(filter)
    }

    /** Replaces the whole chain with this one filter. */
    fun setFilter(filter: BaseFilterRender) {
        filters.clear()
        filters.add(filter)
    }

    fun setPreviewResolution(width: Int, height: Int) = Unit

    fun setAspectRatioMode(mode: AspectRatioMode) = Unit
}
