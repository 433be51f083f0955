package com.server.auditor.ssh.client.app

import android.util.Log
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Client of the API server. Blocking: call it off the main thread.
 */
class ApiClient(private val settings: AppSettings, private val gson: Gson) {

    /**
     * Posts body as JSON for the account. Returns whether the server accepted it; a network
     * failure is logged and gives false.
     */
    fun post(path: String, apiKey: ApiKey, body: Any): Boolean {
        val connection = URL(settings.apiBaseUrl + path).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "ApiKey ${apiKey.username}:${apiKey.key}")
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
            connection.responseCode in 200..299
        } catch (e: IOException) {
            Log.w("ApiClient", "POST $path failed", e)
            false
        } finally {
            connection.disconnect()
        }
    }
}
