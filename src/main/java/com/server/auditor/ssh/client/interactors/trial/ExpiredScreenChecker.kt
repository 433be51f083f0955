/*
 * Lets a caller follow changes to the sensitive storage and read the stored expired-screen type on
 * demand: check reports the current value, and startChecking swaps in a listener for later
 * changes.
 */
package com.server.auditor.ssh.client.interactors.trial

import android.content.SharedPreferences

/**
 * Watches and reports the expired-screen type in the sensitive storage.
 */
class ExpiredScreenChecker(
    private val sensitiveStorage: SharedPreferences,
    private val callbacks: ExpiredScreenCallbacks
) {
    interface ExpiredScreenCallbacks {
        fun onExpiredScreenTypeChanged(expiredScreenType: String)
        fun onSubscriptionSynced()
    }

    // SharedPreferences holds its listeners weakly, so this keeps the registered one alive.
    private var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    fun startChecking(callback: ((SharedPreferences, String) -> Unit)?) {
        // The old listener is unregistered first, so at most one is registered at a time; passing
        // null only stops the watching.
        listener?.let(sensitiveStorage::unregisterOnSharedPreferenceChangeListener)
        listener = callback?.let {
            // Null keys are dropped, so the callback always gets a key.
            SharedPreferences.OnSharedPreferenceChangeListener { preferences, key -> if (key != null) it(preferences, key) }
        }
        listener?.let(sensitiveStorage::registerOnSharedPreferenceChangeListener)
    }

    fun check() {
        // With no stored type, an empty string is reported.
        callbacks.onExpiredScreenTypeChanged(sensitiveStorage.getString(EXPIRED_SCREEN_TYPE, null) ?: "")
    }

    companion object {
        const val EXPIRED_SCREEN_TYPE = "expired_screen_type"
    }
}
