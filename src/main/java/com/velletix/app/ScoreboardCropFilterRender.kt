package com.velletix.app

import android.content.Context
import android.opengl.GLES20
import com.pedro.encoder.input.gl.render.filters.BaseFilterRender
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Shows a crop of the frame filling the output and, while the scoreboard is enabled, copies the
 * mapped scoreboard quad into the output where it stands in the full frame, so the score stays in
 * view whatever the crop.
 */
class ScoreboardCropFilterRender : BaseFilterRender() {
    /** Left, top, width and height of the crop as 0–1 fractions of the frame. */
    @Volatile
    internal var cropArea = floatArrayOf(0f, 0f, 1f, 1f)
        private set

    /** The scoreboard's four corners (x, y pairs in frame fractions), and where it is drawn. */
    @Volatile
    internal var scoreboardCorners = FloatArray(8)
        private set

    @Volatile
    internal var scoreboardEnabled = false
        private set

    private var program = 0
    private val quad = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        .apply { put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)).position(0) }

    /** Takes percentages of the frame, as the crop animator computes them. */
    fun setCropArea(left: Float, top: Float, width: Float, height: Float) {
        cropArea = floatArrayOf(left / 100f, top / 100f, width / 100f, height / 100f)
    }

    fun setScoreboard(corners: List<Pair<Float, Float>>, enabled: Boolean) {
        if (corners.size == 4) scoreboardCorners = corners.flatMap { listOf(it.first, it.second) }.toFloatArray()
        scoreboardEnabled = enabled && corners.size == 4
    }

    override fun initGlFilter(context: Context) {
        program = GLES20.glCreateProgram()
        for ((type, source) in listOf(GLES20.GL_VERTEX_SHADER to VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER to FRAGMENT_SHADER)) {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            GLES20.glAttachShader(program, shader)
        }
        GLES20.glLinkProgram(program)
    }

    override fun drawFilter() {
        GLES20.glUseProgram(program)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad)
        GLES20.glEnableVertexAttribArray(position)
        val crop = cropArea
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uCrop"), crop[0], crop[1], crop[2], crop[3])
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "uCorners"), 4, scoreboardCorners, 0)
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uScoreboard"), if (scoreboardEnabled) 1f else 0f)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previousTexId)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uSampler"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
    }

    override fun release() {
        if (program != 0) GLES20.glDeleteProgram(program)
        program = 0
    }

    private companion object {
        const val VERTEX_SHADER = """
            attribute vec2 aPosition;
            varying vec2 vFrame;
            void main() {
                gl_Position = vec4(aPosition, 0.0, 1.0);
                // Frame fractions grow rightward and downward.
                vFrame = vec2(aPosition.x + 1.0, 1.0 - aPosition.y) * 0.5;
            }
        """

        const val FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D uSampler;
            uniform vec4 uCrop;
            uniform vec2 uCorners[4];
            uniform float uScoreboard;
            varying vec2 vFrame;
            vec4 frameAt(vec2 point) { return texture2D(uSampler, vec2(point.x, 1.0 - point.y)); }
            void main() {
                vec2 low = min(min(uCorners[0], uCorners[1]), min(uCorners[2], uCorners[3]));
                vec2 high = max(max(uCorners[0], uCorners[1]), max(uCorners[2], uCorners[3]));
                if (uScoreboard > 0.5 && all(greaterThanEqual(vFrame, low)) && all(lessThanEqual(vFrame, high))) {
                    // Bilinear walk of the quad: top edge 0 to 1, bottom edge 3 to 2.
                    vec2 q = (vFrame - low) / max(high - low, vec2(0.001));
                    gl_FragColor = frameAt(mix(mix(uCorners[0], uCorners[1], q.x), mix(uCorners[3], uCorners[2], q.x), q.y));
                } else {
                    gl_FragColor = frameAt(uCrop.xy + vFrame * uCrop.zw);
                }
            }
        """
    }
}
