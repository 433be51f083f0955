/*
 * Reads the user type from the sensitive storage on each load and passes it to onUserTypeChanged;
 * when none is stored, no callback runs.
 */
package com.server.auditor.ssh.client.interactors.trial

import android.content.SharedPreferences

/**
 * Reports the user type that sync stored, if any.
 */
class PlanInfoLoader(
    private val sensitiveStorage: SharedPreferences,
    private val callbacks: PlanInfoCallbacks
) {
    interface PlanInfoCallbacks {
        fun onUserTypeChanged(userType: String)
        fun onPlanDetailsRequested()
    }

    fun load() {
        sensitiveStorage.getString(USER_TYPE, null)?.let(callbacks::onUserTypeChanged)
    }

    companion object {
        const val USER_TYPE = "user_type"
    }
}
