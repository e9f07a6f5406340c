// Stand-in for Google Play services' Task: it is already settled when handed out, and calls each
// listener on the main thread as the real one does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

class Task<T> private constructor(private val result: T?, private val error: Exception?) {
    fun addOnSuccessListener(listener: (T) -> Unit) = apply {
        @Suppress("UNCHECKED_CAST")
        if (error == null) main.post { listener(result as T) }
    }

    fun addOnFailureListener(listener: (Exception) -> Unit) = apply {
        error?.let { main.post { listener(it) } }
    }

    companion object {
        private val main = Handler(Looper.getMainLooper())

        fun <T> forResult(result: T) = Task(result, null)

        fun <T> forException(error: Exception) = Task<T>(null, error)
    }
}
