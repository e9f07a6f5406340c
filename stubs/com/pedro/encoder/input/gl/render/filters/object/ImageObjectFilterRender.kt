// Stand-in for RootEncoder's image overlay filter: it keeps what it is given and draws nothing.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.content.Context
import android.graphics.Bitmap
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import com.pedro.encoder.utils.gl.TranslateTo

class ImageObjectFilterRender : BaseFilterRender() {
    var image: Bitmap? = null
        private set

    fun setImage(bitmap: Bitmap) {
        image = bitmap
    }

    fun setAlpha(alpha: Float) = Unit

    fun setScale(scaleX: Float, scaleY: Float) = Unit

    fun setPosition(position: TranslateTo) = Unit

    override fun initGlFilter(context: Context) = Unit

    override fun drawFilter() = Unit

    override fun release() = Unit
}
