/*
 * Calls the TV pairing HTTP service on Dispatchers.IO with 15-second connect and read timeouts.
 * createPair posts a code as JSON and reports only whether the reply was 2xx, and getStatus
 * fetches a code's status as a TvPairStatus. Both log the response body, turn exceptions into a
 * failure value instead of throwing, and disconnect in finally.
 */
package com.example.jarvice.tv

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object TvPairingApi {
    private const val BASE_URL = "https://pairing-service.example"
    private const val TAG = "TvPairing"

    suspend fun createPair(code: String): Boolean {
        return withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("code", code.trim())
                .toString()
            val url = URL("$BASE_URL/api/tv-pair/create")
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "POST"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                // The writer is closed before responseCode is read, so the whole JSON payload is
                // flushed and sent first.
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                }
                val responseCode = connection.responseCode
                Log.e(TAG, "createPair responseCode=$responseCode body=${connection.readBody(responseCode)}")
                responseCode in 200..299
            } catch (error: Exception) {
                Log.e(TAG, "createPair failed", error)
                false
            } finally {
                connection.disconnect()
            }
        }
    }

    suspend fun getStatus(code: String): TvPairStatus {
        return withContext(Dispatchers.IO) {
            // The trimmed code becomes a path segment, so it is URL-encoded, e.g. " ab c " becomes
            // "ab+c".
            val safeCode = URLEncoder.encode(code.trim(), "UTF-8")
            val url = URL("$BASE_URL/api/tv-pair/status/$safeCode")
            val connection = url.openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                }
                val responseCode = connection.responseCode
                val text = connection.readBody(responseCode)
                Log.e(TAG, "getStatus responseCode=$responseCode body=$text")
                // A non-2xx reply gives status "error" with an empty URL, the same value a thrown
                // exception produces, so callers cannot tell the two apart.
                if (responseCode !in 200..299) return@withContext TvPairStatus("error", "")
                // A body that is not a JSON object throws here and ends in the catch, while
                // missing fields default to "pending" and an empty URL.
                val json = JSONObject(text)
                TvPairStatus(
                    status = json.optString("status", "pending"),
                    subscriptionUrl = json.optString("subscriptionUrl", ""),
                )
            } catch (error: Exception) {
                Log.e(TAG, "getStatus failed", error)
                TvPairStatus("error", "")
            } finally {
                connection.disconnect()
            }
        }
    }

    // Error responses are read from the error stream when the server provides one.
    private fun HttpURLConnection.readBody(responseCode: Int): String {
        // With no error stream, inputStream is used, which can throw for error codes, and both
        // callers then reach their catch blocks.
        val stream = if (responseCode in 200..299) inputStream else (errorStream ?: inputStream)
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
