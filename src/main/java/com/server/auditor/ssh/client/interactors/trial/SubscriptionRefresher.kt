package com.server.auditor.ssh.client.interactors.trial

import android.content.SharedPreferences
import com.server.auditor.ssh.client.app.ApiKey
import com.server.auditor.ssh.client.app.AppComponents
import kotlinx.coroutines.withContext

/**
 * Asks the API server to refresh the stored account's subscription. The new state reaches the app
 * through sync, so nothing is stored here.
 */
class SubscriptionRefresher(private val sensitiveStorage: SharedPreferences) {

    suspend fun refresh() {
        val apiKey = ApiKey.fromStorage(sensitiveStorage) ?: return
        withContext(AppComponents.getBackgroundContext()) {
            AppComponents.apiProvider().post("subscription/refresh", apiKey, emptyMap<String, Any>())
        }
    }
}
