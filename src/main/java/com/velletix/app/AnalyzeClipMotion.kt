package com.velletix.app

import android.content.Context

internal suspend fun analyzeClipMotion(context: Context, clip: GameClip, mode: GameMode): MotionAnalysis = TODO()
