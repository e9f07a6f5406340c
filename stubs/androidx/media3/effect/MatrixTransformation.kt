// Stand-in for Media3's per-frame matrix effect (Media3 is not served here).
package androidx.media3.effect

import android.graphics.Matrix
import androidx.media3.common.util.Size

interface MatrixTransformation {
    /** Called once with the input's size; answers the output's size. */
    fun configure(inputWidth: Int, inputHeight: Int): Size = Size(inputWidth, inputHeight)

    /** The matrix, in normalized device coordinates, for the frame at this time. */
    fun getMatrix(presentationTimeUs: Long): Matrix
}
