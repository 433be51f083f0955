/*
 * Picks the first screen of the expired-subscription flow and handles the result of the
 * fetching-account screen. If trialExpired is set, the first attach shows the fetching-account
 * screen. Otherwise it asks TrialSubscriptionInteractor to check the trial. The interactor answers
 * through showExpiredStart or onTrialChecked, and each of these navigates the view. When the
 * fetching-account screen is cancelled, onActivityResult runs the same check again.
 */
package com.server.auditor.ssh.client.presenters.teamtrial

import android.app.Activity
import android.content.Intent
import com.server.auditor.ssh.client.app.AppStorage
import com.server.auditor.ssh.client.interactors.trial.TrialSubscriptionInteractor
import com.server.auditor.ssh.client.subscription.ExpiredScreensView
import com.server.auditor.ssh.client.subscription.ExpiredScreensViewState
import com.server.auditor.ssh.client.subscription.ExpiredSubscriptionActivity
import com.server.auditor.ssh.client.utils.TrialStateHelper
import kotlinx.coroutines.launch
import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.presenterScope

@InjectViewState(ExpiredScreensViewState::class)
class ExpiredSubscriptionStartPresenter(
    private val trialExpired: Boolean
) : MvpPresenter<ExpiredScreensView>(), TrialSubscriptionInteractor.Callbacks {

    /**
     * This presenter is passed as the callback target, so checkTrial results come back into
     * showExpiredStart or onTrialChecked.
     */
    private val subscriptionInteractor = TrialSubscriptionInteractor(
        TrialStateHelper(),
        AppStorage.getInstance().getInsensitiveKeyValueRepository(),
        this
    )

    /**
     * The launch ties the work to presenterScope, so it is cancelled if the presenter is destroyed
     * before it finishes.
     */
    override fun onFirstViewAttach() {
        presenterScope.launch {
            if (trialExpired) {
                viewState.showFetchingAccountScreen()
            } else {
                checkSubscription()
            }
        }
    }

    override fun showExpiredStart() {
        // The constructor flag is passed on unchanged, so the next screen knows whether the trial
        // had expired.
        viewState.navigateToTeamTrialExpiredScreen(trialExpired)
    }

    override fun onTrialChecked(state: Boolean) {
        viewState.navigateToPremiumExpiredScreen(state)
    }

    /**
     * Both onFirstViewAttach and onActivityResult use this. It suspends, so it must be called from
     * a coroutine.
     */
    internal suspend fun checkSubscription() {
        subscriptionInteractor.checkTrial()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenterScope.launch {
            // A cancelled fetching-account result checks the subscription again; anything else closes the screen.
            if (requestCode == ExpiredSubscriptionActivity.FETCHING_ACCOUNT_REQUEST) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    checkSubscription()
                } else {
                    viewState.finishScreen()
                }
            } else {
                viewState.finishScreen()
            }
        }
    }

    fun onDismiss() {

    }
}
