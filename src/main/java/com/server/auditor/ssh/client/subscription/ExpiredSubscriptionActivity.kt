/*
 * Runs the expired-subscription flow, with a presenter built once from the launch intent's
 * trial-expired flag choosing each step. The presenter calls back into the view methods here to
 * finish, to open the account-fetching screen, to show the team-trial fragment in this activity's
 * container, or to open the plan picker. Both child screens are started for a result. Every result
 * goes to the presenter, which tells them apart by the request codes in the companion.
 */
package com.server.auditor.ssh.client.subscription

import android.content.Intent
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.navigation.TeamTrialForPremiumExpiredFragment
import com.server.auditor.ssh.client.navigation.TeamTrialForPremiumExpiredFragmentArgs
import com.server.auditor.ssh.client.presenters.teamtrial.ExpiredSubscriptionStartPresenter
import moxy.MvpAppCompatActivity
import moxy.ktx.moxyPresenter

/**
 * The app's start: opens the expired-subscription screen that the stored trial state calls for.
 */
class ExpiredSubscriptionActivity : MvpAppCompatActivity(R.layout.expired_subscription_activity), ExpiredScreensView {

    private val presenter by moxyPresenter {
        // A launch without this extra counts as not expired.
        ExpiredSubscriptionStartPresenter(intent.getBooleanExtra(EXTRA_TRIAL_EXPIRED, false))
    }

    override fun finishScreen() {
        finish()
    }

    override fun showFetchingAccountScreen() {
        startActivityForResult(Intent(this, FetchingAccountActivity::class.java), FETCHING_ACCOUNT_REQUEST)
    }

    override fun navigateToTeamTrialExpiredScreen(teamTrialExpired: Boolean) {
        // Replacing instead of adding keeps at most one expired fragment in the container if the
        // presenter navigates here again.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.expired_screen_container,
                TeamTrialForPremiumExpiredFragment::class.java,
                TeamTrialForPremiumExpiredFragmentArgs(teamTrialExpired).toBundle()
            )
            .commit()
    }

    override fun navigateToPremiumExpiredScreen(allowFreePlan: Boolean) {
        val intent = Intent(this, ChoosePlanActivity::class.java)
            .putExtra(ChoosePlanActivity.EXTRA_ALLOW_FREE_PLAN, allowFreePlan)
        startActivityForResult(intent, CHOOSE_PLAN_REQUEST)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val EXTRA_TRIAL_EXPIRED = "trialExpired"
        const val FETCHING_ACCOUNT_REQUEST = 5384
        const val CHOOSE_PLAN_REQUEST = 5390
    }
}
