package com.velletix.app

import android.content.Context
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender

class ScoreboardCropFilterRender : BaseFilterRender() {
    fun setCropArea(left: Float, top: Float, width: Float, height: Float): Unit = TODO()
    fun setScoreboard(corners: List<Pair<Float, Float>>, enabled: Boolean): Unit = TODO()
    override fun initGlFilter(context: Context): Unit = TODO()
    override fun drawFilter(): Unit = TODO()
    override fun release(): Unit = TODO()
}
