package com.velletix.app

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loadClips(context: Context, clips: MutableState<List<GameClip>>): Unit = TODO()
