package com.velletix.app

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * The app's Movies/GooseCam folder, where recordings, imports and reframed copies are kept.
 */
internal fun gameLibraryFolder(context: Context): File =
    File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "GooseCam").apply { mkdirs() }
