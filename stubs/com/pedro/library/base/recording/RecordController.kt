// Stand-in for RootEncoder's recording callbacks.
package com.pedro.library.base.recording

interface RecordController {
    enum class Status { STARTED, STOPPED, RECORDING, PAUSED, RESUMED }

    interface Listener {
        fun onStatusChange(status: Status)
        fun onError(e: Exception?)
    }
}
