package com.server.auditor.ssh.client.utils

import java.util.concurrent.TimeUnit

/**
 * Rules of the team trial. Times are epoch milliseconds; 0 means none was stored.
 */
class TrialStateHelper {

    fun isTeamTrialEnded(trialEndTime: Long, now: Long): Boolean = trialEndTime in 1..now

    /**
     * The team-trial-expired screen is due once that trial has ended, unless "decide later" was
     * pressed within the last day.
     */
    fun isExpiredScreenDue(trialEndTime: Long, decideLaterTime: Long, now: Long): Boolean =
        isTeamTrialEnded(trialEndTime, now) && now - decideLaterTime >= TimeUnit.DAYS.toMillis(1)
}
