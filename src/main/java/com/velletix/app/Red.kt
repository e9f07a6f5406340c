package com.velletix.app

import androidx.compose.ui.graphics.Color

/**
 * The app's accent, used for action labels on dark and light surfaces alike.
 */
val Red = Color(0xFFE53935)
