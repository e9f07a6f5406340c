// Stand-in for Media3's ExportResult.
package androidx.media3.transformer

class ExportResult {
    var width = 0
    var height = 0
    var durationMs = 0L
    var fileSizeBytes = 0L
}
