/*
 * Reads the current time and two stored times, lets TrialStateHelper decide, and makes exactly one
 * callback per checkTrial: showExpiredStart when the expired screen is due, or else onTrialChecked
 * with whether the trial has ended.
 */
package com.server.auditor.ssh.client.interactors.trial

import android.content.SharedPreferences
import com.server.auditor.ssh.client.data.DecideLaterRepository
import com.server.auditor.ssh.client.utils.TrialStateHelper

/**
 * Decides from the stored team-trial state which expired screen the app starts with.
 */
class TrialSubscriptionInteractor(
    private val trialStateHelper: TrialStateHelper,
    private val insensitiveStorage: SharedPreferences,
    private val callbacks: Callbacks
) {
    interface Callbacks {
        fun showExpiredStart()
        fun onTrialChecked(state: Boolean)
    }

    fun checkTrial() {
        val now = System.currentTimeMillis()
        // Both stored times read as 0 when missing; how 0 is treated is left to TrialStateHelper.
        val trialEndTime = insensitiveStorage.getLong(TEAM_TRIAL_END_TIME, 0)
        val decideLaterTime = insensitiveStorage.getLong(DecideLaterRepository.DECIDE_LATER_TIME, 0)
        if (trialStateHelper.isExpiredScreenDue(trialEndTime, decideLaterTime, now)) {
            callbacks.showExpiredStart()
        } else {
            // state carries the trial-ended result, not the due result.
            callbacks.onTrialChecked(trialStateHelper.isTeamTrialEnded(trialEndTime, now))
        }
    }

    companion object {
        /** When the team trial ends, as sync stored it. */
        const val TEAM_TRIAL_END_TIME = "team_trial_end_time"
    }
}
