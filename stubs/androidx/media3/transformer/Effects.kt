// Stand-in for Media3's Effects.
package androidx.media3.transformer

import androidx.media3.effect.MatrixTransformation

class Effects(val audioProcessors: List<Any>, val videoEffects: List<MatrixTransformation>)
