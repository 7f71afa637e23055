/*
 * Client for a subscription server that registers this device, downloads its VLESS profiles and
 * reads the subscription summary, all as JSON over HttpURLConnection. Each call first gets the
 * device identity from DeviceIdentityStore and sends its hwid in the X-HWID header. Registration
 * also posts the full identity. The private request helper does the I/O on Dispatchers.IO and
 * chooses POST or GET depending on whether a body is given.
 */
package com.example.jarvice.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to the subscription server at the subscription URL itself. A non-2xx answer throws an
 * IOException with the server's "error" text; a body that is not JSON throws a JSONException.
 */
class SubscriptionApi(private val deviceIdentityStore: DeviceIdentityStore) {

    suspend fun registerDevice(url: String) {
        val identity = deviceIdentityStore.getOrCreate()
        val body = JSONObject()
            .put("hwid", identity.hwid)
            .put("platform", identity.platform)
            .put("deviceModel", identity.deviceModel)
            .put("osVersion", identity.osVersion)
            .put("appVersion", identity.appVersion)
            .toString()
        // The reply is parsed only to check that it is JSON, and its content is discarded.
        JSONObject(request("$url/register", identity.hwid, body))
    }

    suspend fun fetchProfiles(url: String): List<ConnectionProfile> {
        val hwid = deviceIdentityStore.getOrCreate().hwid
        val array = JSONArray(request("$url/profiles", hwid))
        // A missing key reads as "" through optString, and a missing serverPort becomes 443. ping
        // starts empty until it is measured. An array element that is not an object throws
        // JSONException.
        return (0 until array.length()).map { index ->
            val json = array.getJSONObject(index)
            ConnectionProfile(
                id = json.optString("id"),
                name = json.optString("name"),
                flag = json.optString("flag"),
                ping = "",
                server = json.optString("server"),
                serverPort = json.optInt("serverPort", 443),
                protocol = json.optString("protocol"),
                uuid = json.optString("uuid"),
                flow = json.optString("flow"),
                security = json.optString("security"),
                sni = json.optString("sni"),
                publicKey = json.optString("publicKey"),
                shortId = json.optString("shortId"),
                fingerprint = json.optString("fingerprint"),
            )
        }
    }

    suspend fun fetchOverview(url: String): SubscriptionOverview {
        val hwid = deviceIdentityStore.getOrCreate().hwid
        // A missing devices field reads as 0, and a missing title or expiresAt reads as "".
        val json = JSONObject(request("$url/overview", hwid))
        return SubscriptionOverview(
            title = json.optString("title"),
            expiresAt = json.optString("expiresAt"),
            devices = json.optInt("devices"),
        )
    }

    // POST when a body is given, GET otherwise. Returns the body of a 2xx answer.
    private suspend fun request(url: String, hwid: String, body: String? = null): String {
        return withContext(Dispatchers.IO) {
            // openConnection does no network I/O; the connection is made when the request is first
            // used below.
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = if (body != null) "POST" else "GET"
                    // Each limit is 15 s. Expiry throws SocketTimeoutException, which is an
                    // IOException.
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("X-HWID", hwid)
                }
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Closing the writer flushes the body before responseCode is read, which sends
                    // the request.
                    OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(body)
                    }
                }
                val responseCode = connection.responseCode
                val ok = responseCode in 200..299
                // inputStream throws on an error status, so errorStream is read for a non-2xx
                // answer.
                val stream = if (ok) connection.inputStream else connection.errorStream
                // errorStream can be null when there is no error body, so text falls back to "".
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                if (!ok) {
                    // Example: a 403 whose body is {"error":"device limit"} throws "device limit".
                    // A 500 with an HTML body fails JSON parsing, so the message becomes Ошибка
                    // сервера: 500.
                    val error = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                    throw IOException(error.ifBlank { "Ошибка сервера: $responseCode" })
                }
                text
            } finally {
                // Runs after both success and failure, releasing the connection.
                connection.disconnect()
            }
        }
    }
}
