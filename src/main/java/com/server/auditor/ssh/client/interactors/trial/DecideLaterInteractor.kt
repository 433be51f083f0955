/*
 * Stores the decide-later time through DecideLaterRepository, replacing any earlier time;
 * TrialSubscriptionInteractor reads it back when deciding whether the expired screen is due.
 */
package com.server.auditor.ssh.client.interactors.trial

import com.server.auditor.ssh.client.data.DecideLaterRepository

class DecideLaterInteractor(
    private val repository: DecideLaterRepository,
    private val callbacks: Callbacks
) {
    interface Callbacks {
        fun onTrialStateChanged(renew: Boolean)
        fun onTrialRenewed()
        fun onNoTeam()
    }

    fun saveDecideLaterTime(timeMillis: Long) = repository.saveDecideLaterTime(timeMillis)
}
