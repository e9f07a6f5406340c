// Stand-in for Media3's Size (Media3 is not served here).
package androidx.media3.common.util

data class Size(val width: Int, val height: Int)
