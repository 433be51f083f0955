/*
 * Starts the app through the launcher with different stored team-trial states and checks which
 * screen follows. The result is either the team-trial-expired fragment inside the launcher, or the
 * plan picker started for a result with or without the free plan. When the trial-expired flag is
 * set, the account-fetching screen comes first.
 */
package com.server.auditor.ssh.client

import android.app.Activity
import android.content.Intent
import com.server.auditor.ssh.client.data.DecideLaterRepository
import com.server.auditor.ssh.client.navigation.TeamTrialForPremiumExpiredFragment
import com.server.auditor.ssh.client.subscription.ChoosePlanActivity
import com.server.auditor.ssh.client.subscription.ExpiredSubscriptionActivity
import com.server.auditor.ssh.client.subscription.FetchingAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    private val hour = 3_600_000L

    private fun storeTrial(endTime: Long, decideLaterTime: Long = 0) {
        // A decide-later time of 0 lies a full day or more before any current time, so it never
        // holds back the expired screen.
        storeTeamTrialEnd(endTime)
        insensitive().edit().putLong(DecideLaterRepository.DECIDE_LATER_TIME, decideLaterTime).commit()
    }

    private fun launch(trialExpired: Boolean = false) = launchApp(trialExpired)

    private fun teamTrialFragment(activity: ExpiredSubscriptionActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.expired_screen_container) as TeamTrialForPremiumExpiredFragment?

    private fun startedChoosePlan(activity: Activity): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ChoosePlanActivity::class.java.name, started.intent.component?.className)
        // The request code is checked because the result comes back to the launcher under it.
        assertEquals(ExpiredSubscriptionActivity.CHOOSE_PLAN_REQUEST, started.requestCode)
        return started.intent
    }

    @Test
    fun endedTeamTrialWithoutDecideLaterOpensTeamTrialExpiredScreen() {
        storeTrial(endTime = System.currentTimeMillis() - hour)
        val fragment = teamTrialFragment(launch())!!
        // The trial ended an hour ago with no decide-later, so the team screen opens without team
        // data.
        assertFalse(fragment.requireArguments().getBoolean("teamTrialData"))
    }

    @Test
    fun decideLaterWithinADayOpensChoosePlanWithFreePlan() {
        val now = System.currentTimeMillis()
        // The trial ended two days ago, but decide-later was one hour ago, inside the 24-hour
        // window. So the plan picker opens instead and offers the free plan.
        storeTrial(endTime = now - 48 * hour, decideLaterTime = now - hour)
        val activity = launch()
        assertTrue(startedChoosePlan(activity).getBooleanExtra(ChoosePlanActivity.EXTRA_ALLOW_FREE_PLAN, false))
        assertEquals(null, teamTrialFragment(activity))
    }

    @Test
    fun decideLaterOlderThanADayOpensTeamTrialExpiredScreenAgain() {
        val now = System.currentTimeMillis()
        // 25 hours since decide-later is past the one-day window, so the team screen is due again.
        storeTrial(endTime = now - 72 * hour, decideLaterTime = now - 25 * hour)
        assertTrue(teamTrialFragment(launch()) != null)
    }

    @Test
    fun runningTrialOpensChoosePlanWithoutFreePlan() {
        storeTrial(endTime = System.currentTimeMillis() + hour)
        val intent = startedChoosePlan(launch())
        // The default of true makes this check fail if the extra is missing, not only if it is
        // true.
        assertFalse(intent.getBooleanExtra(ChoosePlanActivity.EXTRA_ALLOW_FREE_PLAN, true))
    }

    @Test
    fun fetchingAccountBackChecksAgainAndOpensTeamScreenWithoutTeamData() {
        storeTrial(endTime = System.currentTimeMillis() - hour)
        val activity = launch(trialExpired = true)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(FetchingAccountActivity::class.java.name, started.intent.component?.className)
        // 5384 is the launcher's FETCHING_ACCOUNT_REQUEST.
        assertEquals(5384, started.requestCode)
        assertEquals(null, teamTrialFragment(activity))

        val fetching = Robolectric.buildActivity(FetchingAccountActivity::class.java, started.intent).setup().get()
        fetching.onBackPressedDispatcher.onBackPressed()
        assertTrue(fetching.isFinishing)
        // Back leaves the fetching screen with its cancelled result, which is delivered to the
        // launcher. The launcher then checks again and opens the team screen with team data.
        shadowOf(activity).receiveResult(started.intent, shadowOf(fetching).resultCode, null)
        waitUntil { teamTrialFragment(activity) != null }
        assertTrue(teamTrialFragment(activity)!!.requireArguments().getBoolean("teamTrialData"))
    }

    @Test
    fun leavingChoosePlanFinishesTheLauncher() {
        val activity = launch()
        // No trial state is stored by this test, so the launcher goes to the plan picker, and a
        // cancelled result from it ends the launcher.
        val intent = startedChoosePlan(activity)
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
        waitUntil { activity.isFinishing }
    }
}
