// Stand-in for Media3's ExportException.
package androidx.media3.transformer

class ExportException(message: String, cause: Throwable? = null) : Exception(message, cause)
