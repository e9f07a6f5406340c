// Stand-in for RootEncoder's overlay anchor positions.
package com.pedro.encoder.utils.gl

enum class TranslateTo { CENTER, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
