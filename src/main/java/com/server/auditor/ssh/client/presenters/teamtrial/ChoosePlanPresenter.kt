/*
 * Presenter for the plan-choice screen, driving a PremiumView through Moxy's viewState and
 * reacting to callbacks from the trial, plan-info, expired-screen and sharing loaders it owns. On
 * first attach it starts the trial checks, builds the plan slide list once, and pushes views,
 * billing setup, header title and prices to the view. The expiredType string is the shared state
 * that selects the plans shown and how each button behaves. For team-owner types, buttons launch
 * startDowngradeToFree with a request code, and onActivityResult maps that code back to a
 * subscription refresh followed by a subscribe or finish call.
 */
package com.server.auditor.ssh.client.presenters.teamtrial

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppStorage
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.encryption.CipherKeyFactory
import com.server.auditor.ssh.client.encryption.CipherParams
import com.server.auditor.ssh.client.encryption.EncryptionEngine
import com.server.auditor.ssh.client.fragments.hostngroups.SharedGroup
import com.server.auditor.ssh.client.interactors.sharing.SharedGroupsLoader
import com.server.auditor.ssh.client.interactors.team.SharedGroupsInteractor
import com.server.auditor.ssh.client.interactors.trial.ExpiredScreenChecker
import com.server.auditor.ssh.client.interactors.trial.PlanInfoLoader
import com.server.auditor.ssh.client.interactors.trial.SubscriptionRefresher
import com.server.auditor.ssh.client.interactors.trial.TrialExpiryChecker
import com.server.auditor.ssh.client.data.team.EncryptedStorage
import com.server.auditor.ssh.client.data.team.TeamDataRepository
import com.server.auditor.ssh.client.data.sharing.SharedGroupsRepository
import com.server.auditor.ssh.client.navigation.TeamMember
import com.server.auditor.ssh.client.subscription.PremiumView
import com.server.auditor.ssh.client.subscription.PremiumViewState
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import kotlinx.coroutines.launch
import moxy.InjectViewState
import moxy.MvpPresenter
import moxy.presenterScope

@InjectViewState(PremiumViewState::class)
class ChoosePlanPresenter(allowFreePlan: Boolean) : MvpPresenter<PremiumView>(), TrialExpiryChecker.TrialExpiryCallbacks,
    SharedGroupsInteractor.TeamMembersCallbacks, SharedGroupsLoader.SharedGroupsCallbacks,
    PlanInfoLoader.PlanInfoCallbacks, ExpiredScreenChecker.ExpiredScreenCallbacks {

    /**
     * Stored from the constructor argument in init; decides whether plan 0 is offered, which
     * header text is used, where back navigation goes and whether the expired-screen watcher runs.
     */
    private val allowFreePlan: Boolean

    /**
     * Each checker reads from the same sensitive key-value repository; those passing this report
     * back through the callback methods overridden below.
     */
    private val trialExpiryChecker = TrialExpiryChecker(AppStorage.getInstance().sensitiveKeyValueRepository, this)
    private val subscriptionRefresher =
        SubscriptionRefresher(AppStorage.getInstance().sensitiveKeyValueRepository)
    private val planInfoLoader = PlanInfoLoader(AppStorage.getInstance().sensitiveKeyValueRepository, this)
    private val expiredScreenChecker = ExpiredScreenChecker(AppStorage.getInstance().sensitiveKeyValueRepository, this)

    /**
     * Built eagerly with the shared database and background context; its results come back through
     * onTeamMembersLoaded or onTeamMembersLoadFailed.
     */
    private val teamMembersLoader: SharedGroupsInteractor = run {
        val sharedGroupsRepository = SharedGroupsRepository(AppComponents.provideSharedDatabase(), AppComponents.getBackgroundContext())
        SharedGroupsInteractor(sharedGroupsRepository, this)
    }

    /**
     * The team data repository gets an EncryptedStorage whose engine is told whether encryption is
     * enabled in AppStorage; results arrive through onSharedGroupsLoaded.
     */
    private val sharedGroupsLoader: SharedGroupsLoader = run {
        val teamDataRepository = TeamDataRepository(AppComponents.provideSharedDatabase(),
                AppComponents.getBackgroundContext(),
                EncryptedStorage(EncryptionEngine(CipherKeyFactory(CipherParams()), AppStorage.getInstance().isEncryptionEnabled())),
                AppComponents.provideGson())

        SharedGroupsLoader(teamDataRepository, this)
    }

    /**
     * Default price texts sent unchanged by onFirstViewAttach; nothing in this class changes them.
     */
    private var currencySymbol = "$"
    private var monthlyPrice: String = "9.99"
    private var yearlyPrice: String = "59.88"
    private var teamPrice = "83.88"
    private var basicPrice = "4.99"
    /**
     * Null until onExpiredTypeReceived sets it; compared against the two team-owner strings
     * throughout.
     */
    private var expiredType: String? = null

    /**
     * Stays -1 until the view reports a page through onPageSelected; onBackPressed relies on -1
     * and 0 both being treated as the first page.
     */
    private var selectedPlanIndex = -1

    /**
     * Holds the plan ids shown as slides; its size decides which position counts as the last slide
     * in onLastItemDisplayed.
     */
    private var items: ArrayList<Any>
    private var promoShown = false

    /**
     * Kept in a field so the same lambda instance passed to the checker stays referenced by the
     * presenter.
     */
    private var expiredScreenCallback: ((SharedPreferences, String) -> Unit)? = null

    init {
        this.allowFreePlan = allowFreePlan
        items = ArrayList()
    }

    private var viewAttached = false

    private fun startTrialChecks() {
        trialExpiryChecker.start()
    }

    /**
     * Builds the list only when items is empty, so later calls do nothing. It uses expiredType as
     * it stands at call time: with allowFreePlan true and no team-owner type the slides are [0, 1,
     * 2], with false [1, 2], and either team-owner type gives [3, 4, 5].
     */
    private fun showAvailablePlans() {
        if (items.isEmpty() && viewState != null) {
            val availablePlans = ArrayList<Int>()

            when (expiredType) {
                "TRIAL_TEAM_OWNER_WITHOUT_MEMBERS_AND_SHARED_GROUPS",
                "TRIAL_TEAM_OWNER" -> {
                    availablePlans.add(3)
                    availablePlans.add(4)
                    availablePlans.add(5)
                }
                else -> {
                    if (allowFreePlan) {
                        availablePlans.add(0)
                    }
                    availablePlans.add(1)
                    availablePlans.add(2)
                }
            }
            items.addAll(availablePlans)
            viewState.initSlides(availablePlans)
        }
    }

    /**
     * Non-owners get a refresh launched without waiting and the screen closes as failed; a team
     * owner instead starts the downgrade with request code 5381, handled in onActivityResult.
     */
    private fun switchToBasic() {
        if (expiredType != "TRIAL_TEAM_OWNER") {
            presenterScope.launch {
                subscriptionRefresher.refresh()
            }
            viewState.finishWithFail()
        } else {
            viewState.startDowngradeToFree(5381)
        }
    }

    /**
     * Only team owners start a downgrade here; code 5382 makes onActivityResult subscribe monthly
     * after an OK result.
     */
    private fun startDowngradeThenMonthly() {
        if (expiredType == "TRIAL_TEAM_OWNER") {
            viewState.startDowngradeToFree(5382)
        }
    }

    /**
     * Same as the monthly path but with code 5383, which leads to subscribeYearly.
     */
    private fun startDowngradeThenYearly() {
        if (expiredType == "TRIAL_TEAM_OWNER") {
            viewState.startDowngradeToFree(5383)
        }
    }

    private fun onDialogCancelled() {
        // nothing to do here
    }

    private fun onDialogDismissed() {
        // nothing to do here
    }

    /**
     * The two lambdas are the positive and negative dialog actions; their two parameters are
     * ignored.
     */
    private fun showConfirmSwitchToBasicDialog() {
        viewState.showSwitchToBasicConfirmation(
            TermiusApplication.getAppContext().getString(R.string.trial_expired_are_you_sure_dialog_title),
            TermiusApplication.getAppContext().getString(R.string.trial_expired_switch_to_basic_confirm),
            {_, _ -> switchToBasic() },
            {_, _ -> onDialogCancelled() }
        )
    }

    private fun showConfirmSwitchToPremiumMonthlyDialog() {
        viewState.showSwitchToPremiumMonthlyConfirmation(
            TermiusApplication.getAppContext().getString(R.string.trial_expired_are_you_sure_dialog_title),
            TermiusApplication.getAppContext().getString(R.string.trial_expired_switch_to_premium_confirm),
            {_, _ -> startDowngradeThenMonthly() },
            {_, _ -> onDialogDismissed() }
        )
    }

    private fun showConfirmSwitchToPremiumYearlyDialog() {
        viewState.showSwitchToPremiumYearlyConfirmation(
            TermiusApplication.getAppContext().getString(R.string.trial_expired_are_you_sure_dialog_title),
            TermiusApplication.getAppContext().getString(R.string.trial_expired_switch_to_premium_confirm),
            {_, _ -> startDowngradeThenYearly() },
            {_, _ -> onDialogDismissed() }
        )
    }

    /**
     * The lambda reacts only to changes of the expired_screen_type key. When the stored value
     * becomes empty or missing it launches a refresh and closes the screen as successful.
     */
    private fun startExpiredScreenChecker() {
        expiredScreenCallback = { sharedPreferences, key ->
            if (key == "expired_screen_type") {
                val expiredType = sharedPreferences.getString("expired_screen_type", "")
                if (expiredType.isNullOrEmpty()) {
                    presenterScope.launch {
                        subscriptionRefresher.refresh()
                    }
                    viewState.finishWithSuccess()
                }
            }
        }

        presenterScope.launch {
            expiredScreenChecker.startChecking(expiredScreenCallback)
        }
    }

    /**
     * The view parameter is not read; all updates go through viewState. For the non-team-owner
     * case no title is set here, and the work is handed to planInfoLoader in a coroutine.
     */
    private fun updateHeaderTitle(view: PremiumView) {
        if (!allowFreePlan) {
            viewState.updateHeaderTitleText(TermiusApplication.getAppContext().getString(R.string.choose_plans_alt_title))
        } else {
            if (expiredType == "TRIAL_TEAM_OWNER"
                    || expiredType == "TRIAL_TEAM_OWNER_WITHOUT_MEMBERS_AND_SHARED_GROUPS") {
                viewState.updateHeaderTitleText(TermiusApplication.getAppContext().getString(R.string.free_trial_expired_choose_plan_title))
            } else {
                presenterScope.launch {
                    planInfoLoader.load()
                }
            }
        }
    }

    fun loadTeamMembers() {
        presenterScope.launch {
            teamMembersLoader.load()
        }
    }

    fun loadSharedGroups() {
        presenterScope.launch {
            sharedGroupsLoader.load()
        }
    }

    /**
     * Codes 5381 to 5384 act only on RESULT_OK and otherwise do nothing. 32459 is always forwarded
     * to billing. Any other code, including 6273 with a non-OK result, closes the screen as
     * failed.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 6273 && resultCode == Activity.RESULT_OK) {
            viewState.finishWithSuccess()
        } else if (requestCode == 32459) {
            viewState.billingHandleActivityResult(requestCode, resultCode, data)
        } else if (requestCode == 5381) {
            if (resultCode == Activity.RESULT_OK) {
                presenterScope.launch {
                    subscriptionRefresher.refresh()
                }
                viewState.finishWithSuccess()
            }
        } else if (requestCode == 5382) {
            if (resultCode == Activity.RESULT_OK) {
                presenterScope.launch {
                    subscriptionRefresher.refresh()
                }
                viewState.subscribeMonthly()
            }
        } else if (requestCode == 5383) {
            if (resultCode == Activity.RESULT_OK) {
                presenterScope.launch {
                    subscriptionRefresher.refresh()
                }
                viewState.subscribeYearly()
            }
        } else if (requestCode == 5384) {
            if (resultCode == Activity.RESULT_OK) {
                presenterScope.launch {
                    expiredScreenChecker.check()
                }
            }
        } else {
            viewState.finishWithFail()
        }
    }

    /**
     * With selectedPlanIndex 2 it moves to page 1. At index 0 or -1 it goes to page 1 when the
     * free plan is allowed, and otherwise it closes as failed.
     */
    fun onBackPressed() {
        if (selectedPlanIndex > 0) {
            viewState.switchCurrentPage(selectedPlanIndex - 1)
        } else if (allowFreePlan) {
            viewState.switchCurrentPage(1)
        } else {
            viewState.finishWithFail()
        }
    }

    override fun onTrialDataFailed() {
        viewState.showSharedGroupsFetchingError()
    }

    /**
     * Stores the type for later button handling and also forwards it to the view.
     */
    override fun onExpiredTypeReceived(expiredType: String) {
        this.expiredType = expiredType
        viewState.initExpiredType(expiredType)
    }

    /**
     * Team owners confirm first; owners without members or shared groups go straight to a
     * downgrade with 5382. Everyone else subscribes monthly directly.
     */
    fun onUpgradeClicked() {
        when (expiredType) {
            "TRIAL_TEAM_OWNER" -> {
                showConfirmSwitchToPremiumMonthlyDialog()
                return
            }
            "TRIAL_TEAM_OWNER_WITHOUT_MEMBERS_AND_SHARED_GROUPS" -> {
                viewState.startDowngradeToFree(
                    5382
                )
                return
            }
        }
        viewState.subscribeMonthly()
    }

    /**
     * Only these two exact strings change the header; any other user type is ignored.
     */
    override fun onUserTypeChanged(userType: String) {
        if (userType == "GitHub student expired") {
            viewState.updateHeaderTitleText(TermiusApplication.getAppContext().getString(R.string.github_student_expired_choose_plan_to_continue_title))
        }
        if (userType == "GitHub teacher expired") {
            viewState.updateHeaderTitleText(TermiusApplication.getAppContext().getString(R.string.github_teacher_expired_choose_plan_to_continue_title))
        }
    }

    fun onRestoreClicked() {
        viewState.replacePurchaseToRestoreButton()
    }

    fun onPageSelected(position: Int) {
        selectedPlanIndex = position
    }

    /**
     * With three items, only position 2 counts. The promoShown flag limits tracking to one event
     * per presenter instance.
     */
    fun onLastItemDisplayed(position: Int) {
        if (position == items.size - 1) {
            if (!promoShown) {
                promoShown = true
                AnalyticsTracker.getInstance().trackPromoShown()
            }
        }
    }

    /**
     * The refresh is launched but not awaited, so finishWithSuccess runs right after the launch.
     */
    fun onProductPurchased() {
        presenterScope.launch {
            subscriptionRefresher.refresh()
        }
        viewState.finishWithSuccess()
    }

    /**
     * Only the expired-screen watcher is started here, and only when allowFreePlan is true.
     */
    fun startTrialChecksIfNeeded() {
        if (allowFreePlan) {
            startExpiredScreenChecker()
        }
    }

    override fun onSubscriptionSynced() {
        viewState.showTeamMembersFetchingError()
    }

    fun onSubscriptionUpdated() {
        presenterScope.launch {
            subscriptionRefresher.refresh()
        }
        viewState.finishWithSuccess()
    }

    /**
     * Mirrors onUpgradeClicked with code 5381. Users of neither team-owner type get a refresh
     * launched and the screen closes as failed.
     */
    fun onSwitchToBasicClicked() {
        when (expiredType) {
            "TRIAL_TEAM_OWNER" -> {
                showConfirmSwitchToBasicDialog()
                return
            }
            "TRIAL_TEAM_OWNER_WITHOUT_MEMBERS_AND_SHARED_GROUPS" -> {
                viewState.startDowngradeToFree(5381)
                return
            }
        }
        presenterScope.launch {
            subscriptionRefresher.refresh()
        }
        viewState.finishWithFail()
    }

    /**
     * Yearly counterpart of onUpgradeClicked, using code 5383 for owners without members or shared
     * groups.
     */
    fun onSwitchToPremiumClicked() {
        when (expiredType) {
            "TRIAL_TEAM_OWNER" -> {
                showConfirmSwitchToPremiumYearlyDialog()
                return
            }
            "TRIAL_TEAM_OWNER_WITHOUT_MEMBERS_AND_SHARED_GROUPS" -> {
                viewState.startDowngradeToFree(
                    5383
                )
                return
            }
        }
        viewState.subscribeYearly()
    }

    /**
     * Only an empty value has an effect, closing the screen as failed; non-empty types are
     * ignored.
     */
    override fun onExpiredScreenTypeChanged(expiredScreenType: String) {
        if (expiredScreenType.isEmpty()) {
            viewState.finishWithFail()
        }
    }

    override fun onPlanDetailsRequested() {
        viewState.showSharedGroupsFetchingNetworkError()
    }

    /**
     * The steps run in order inside one coroutine. Trial checks start before the plan list is
     * built, and the header is chosen after the views and billing helper exist. Prices are passed
     * as monthly, basic, yearly, then team.
     */
    override fun onFirstViewAttach() {
        presenterScope.launch {
            viewState.updateShowBasicPlan(allowFreePlan)
            startTrialChecks()
            showAvailablePlans()
            viewAttached = true
            viewState.initViews()
            viewState.initBillingHelper()
            updateHeaderTitle(viewState)
            viewState.updatePriceTexts(
                currencySymbol,
                monthlyPrice,
                basicPrice,
                yearlyPrice,
                teamPrice
            )
        }
    }

    override fun onSharedGroupsLoaded(sharedGroups: MutableList<SharedGroup>) {
        viewState.updateSharedGroupsList(sharedGroups)
    }

    override fun onTeamMembersLoaded(teamMembers: MutableList<TeamMember>) {
        viewState.updateTeamMembersList(teamMembers)
    }

    override fun onTeamMembersLoadFailed() {
        viewState.showTeamMembersFetchingNetworkError()
    }
}
