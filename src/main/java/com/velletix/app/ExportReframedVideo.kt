package com.velletix.app

import android.content.Context

internal suspend fun exportReframedVideo(context: Context, clip: GameClip, plan: List<FramingSample>): Unit = TODO()
