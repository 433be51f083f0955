/*
 * Reads, once per start, the same key that ExpiredScreenChecker watches.
 */
package com.server.auditor.ssh.client.interactors.trial

import android.content.SharedPreferences

/**
 * Reports the expired-screen type that sync stored, if any.
 */
class TrialExpiryChecker(
    private val sensitiveStorage: SharedPreferences,
    private val callbacks: TrialExpiryCallbacks
) {
    interface TrialExpiryCallbacks {
        fun onExpiredTypeReceived(expiredType: String)
    }

    fun start() {
        val expiredType = sensitiveStorage.getString(ExpiredScreenChecker.EXPIRED_SCREEN_TYPE, null)
        // Null and empty values are both skipped, so the callback only gets a non-empty type.
        if (!expiredType.isNullOrEmpty()) {
            callbacks.onExpiredTypeReceived(expiredType)
        }
    }
}
