// Stand-in for RootEncoder's preview scaling modes.
package com.pedro.encoder.utils.gl

enum class AspectRatioMode { Adjust, Fill }
