package com.server.auditor.ssh.client.data

import android.content.SharedPreferences

/**
 * Keeps when the user last chose "decide later" on the team-trial-expired screen.
 */
class DecideLaterRepository(private val insensitiveStorage: SharedPreferences) {

    fun saveDecideLaterTime(timeMillis: Long) {
        insensitiveStorage.edit().putLong(DECIDE_LATER_TIME, timeMillis).apply()
    }

    companion object {
        const val DECIDE_LATER_TIME = "team_trial_decide_later_time"
    }
}
