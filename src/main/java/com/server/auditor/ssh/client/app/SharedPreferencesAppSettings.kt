/*
 * Reads the API base URL from the given preferences on each access, so a newly stored value
 * applies to the next request; without one, the built-in default is used.
 */
package com.server.auditor.ssh.client.app

import android.content.SharedPreferences

class SharedPreferencesAppSettings(private val preferences: SharedPreferences) : AppSettings {

    override val apiBaseUrl: String
        get() = preferences.getString(API_BASE_URL, null) ?: DEFAULT_API_BASE_URL

    companion object {
        const val API_BASE_URL = "api_base_url"
        const val DEFAULT_API_BASE_URL = "https://api.vendor.example/"
    }
}
