package com.example.jarvice.update

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object UpdateApi {
    private const val BASE_URL = "https://pairing-service.example"
    private const val TAG = "UpdateApi"

    /**
     * Returns the latest release, or null for a non-2xx response, a network error or a body that
     * is not valid JSON. Whether it is newer is decided by the callers.
     */
    suspend fun check(): AppUpdate? {
        return withContext(Dispatchers.IO) {
            val connection = URL("$BASE_URL/api/app/update").openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                }
                if (connection.responseCode !in 200..299) return@withContext null
                val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(text)
                AppUpdate(
                    versionCode = json.getInt("versionCode"),
                    message = json.optString("message", ""),
                    apkUrl = json.getString("apkUrl"),
                )
            } catch (error: Exception) {
                Log.e(TAG, "check failed", error)
                null
            } finally {
                connection.disconnect()
            }
        }
    }
}
