/*
 * Downloads an update APK into app storage and hands it to the system package installer.
 * downloadApk streams the response on Dispatchers.IO in 64 KB chunks, calls onProgress after each
 * chunk, and returns the finished file. installApk then exposes that file through a FileProvider
 * content URI and opens the install screen.
 */
package com.example.jarvice.update

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

object UpdateDownloader {
    private const val TAG = "UpdateDownloader"
    /**
     * Binary megabytes: 1 MB here is 1,048,576 bytes.
     */
    private const val BYTES_PER_MB = 1024.0 * 1024.0

    /**
     * Streams the APK to <external files or files dir>/updates/jarvice-update.apk, reporting
     * progress (0..1; 0 while the length is unknown), downloaded MB and total MB (0 when the
     * server sends no length). Returns null on a non-2xx response or an error, after deleting the
     * partial file.
     */
    suspend fun downloadApk(
        context: Context,
        url: String,
        onProgress: (Float, Double, Double) -> Unit,
    ): File? {
        return withContext(Dispatchers.IO) {
            // Falls back to internal files when external storage is unavailable. The name is
            // fixed, so each download overwrites the one before.
            val file = File(context.getExternalFilesDir(null) ?: context.filesDir, "updates/jarvice-update.apk")
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    // The read timeout limits each wait for more data, not the whole download.
                    readTimeout = 30_000
                }
                if (connection.responseCode !in 200..299) {
                    // A file left from an earlier download is removed as well.
                    file.delete()
                    return@withContext null
                }
                // This is -1 when the server sends no length.
                val totalBytes = connection.contentLengthLong
                // Example: 15,728,640 bytes gives a totalMb of 15.0.
                val totalMb = if (totalBytes > 0) totalBytes / BYTES_PER_MB else 0.0
                // Creates the updates folder before the first write.
                file.parentFile?.mkdirs()
                var downloaded = 0L
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Example: after 3 MB of 12 MB, progress is 0.25.
                            val progress = if (totalBytes > 0) downloaded.toFloat() / totalBytes else 0f
                            // Called on the IO thread once per chunk, so the callback must
                            // tolerate running off the main thread.
                            onProgress(progress, downloaded / BYTES_PER_MB, totalMb)
                        }
                    }
                }
                file
            } catch (error: Exception) {
                Log.e(TAG, "downloadApk failed", error)
                // Covers failures in the middle of the stream too, so the truncated file is
                // removed and null is returned.
                file.delete()
                null
            } finally {
                connection.disconnect()
            }
        }
    }

    fun installApk(context: Context, file: File) {
        // The authority must match a FileProvider declared as <package>.fileprovider whose paths
        // cover the updates folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // GRANT_READ lets the installer read the content URI, and NEW_TASK allows the start
            // from a non-activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
