package com.server.auditor.ssh.client.app

import android.content.SharedPreferences

/**
 * The account's credentials as sync stores them in the sensitive storage.
 */
data class ApiKey(val username: String, val key: String) {
    companion object {
        @JvmStatic
        fun fromStorage(sensitiveStorage: SharedPreferences): ApiKey? {
            val username = sensitiveStorage.getString("username", null) ?: return null
            val key = sensitiveStorage.getString("api_key", null) ?: return null
            return ApiKey(username, key)
        }
    }
}
