/*
 * Runs the screen for an expired premium team trial. It loads the team's shared groups and members
 * and handles the screen's buttons. The init block builds two data paths. An EncryptionEngine
 * feeds EncryptedStorage, which feeds the TeamDataRepository behind SharedGroupsLoader. A
 * SharedGroupsRepository feeds SharedGroupsInteractor. The presenter passes itself as the callback
 * object to all four interactors. Load callbacks each stop one progress indicator and then fill,
 * hide or mark their section. Button handlers record analytics and then ask the view to navigate
 * or show a dialog.
 */
package com.server.auditor.ssh.client.presenters.teamtrial

import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppStorage
import com.server.auditor.ssh.client.data.DecideLaterRepository
import com.server.auditor.ssh.client.data.sharing.SharedGroupsRepository
import com.server.auditor.ssh.client.data.team.EncryptedStorage
import com.server.auditor.ssh.client.data.team.TeamDataRepository
import com.server.auditor.ssh.client.encryption.CipherKeyFactory
import com.server.auditor.ssh.client.encryption.CipherParams
import com.server.auditor.ssh.client.encryption.EncryptionEngine
import com.server.auditor.ssh.client.fragments.hostngroups.SharedGroup
import com.server.auditor.ssh.client.interactors.sharing.SharedGroupsLoader
import com.server.auditor.ssh.client.interactors.team.SharedGroupsInteractor
import com.server.auditor.ssh.client.interactors.trial.DecideLaterInteractor
import com.server.auditor.ssh.client.interactors.trial.SupportEmailInteractor
import com.server.auditor.ssh.client.navigation.TeamMember
import com.server.auditor.ssh.client.subscription.PremiumTeamTrialExpiredView
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

class PremiumTeamTrialExpiredPresenter(
    private val trialExpired: Boolean
) : MvpPresenter<PremiumTeamTrialExpiredView>(),
    SharedGroupsLoader.SharedGroupsCallbacks,
    DecideLaterInteractor.Callbacks,
    SharedGroupsInteractor.TeamMembersCallbacks {

    private val sharedGroupsLoader: SharedGroupsLoader
    private val teamMembersLoader: SharedGroupsInteractor
    private val decideLaterHandler: DecideLaterInteractor
    private val clipboardHelper: SupportEmailInteractor

    init {
        val sharedDatabase = AppComponents.provideSharedDatabase()
        val mainDispatcher = AppComponents.provideMainDispatcher()
        val secretKeyFactory = CipherKeyFactory(CipherParams())
        // isEncryptionEnabled is read once here, so the engine keeps that setting for the whole
        // life of this presenter.
        val encryptionEngine = EncryptionEngine(secretKeyFactory, AppStorage.getInstance().isEncryptionEnabled())
        val encryptedStorage = EncryptedStorage(encryptionEngine)
        val teamDataRepository =
            TeamDataRepository(sharedDatabase, mainDispatcher, encryptedStorage, AppComponents.provideGson())
        sharedGroupsLoader = SharedGroupsLoader(teamDataRepository, this)

        val sharedGroupsRepository =
            SharedGroupsRepository(AppComponents.provideSharedDatabase(), AppComponents.provideMainDispatcher())
        teamMembersLoader =
            SharedGroupsInteractor(sharedGroupsRepository, this)
        val decideLaterRepository = DecideLaterRepository(AppStorage.getInstance().getInsensitiveKeyValueRepository())
        decideLaterHandler = DecideLaterInteractor(decideLaterRepository, this)
        clipboardHelper = SupportEmailInteractor(AppComponents.provideHelpCenter())
    }

    override fun onFirstViewAttach() {
        presenterScope.launch {
            // With the expired flag set, nothing is loaded. The view goes straight to the empty
            // state and only the click listeners are wired.
            if (trialExpired) {
                viewState.showNoMembersNoSharedGroups()
                viewState.setClickListeners()
            } else {
                viewState.initViews()
                viewState.showHighlightedSubtitles()
                // Both progress indicators are shown before either load starts. This way each
                // callback's hide call always follows its matching show.
                viewState.showGroupProgress()
                viewState.showMembersProgress()
                // Both loads start before setClickListeners, so content appears while both progress
                // indicators still run. Each section clears its own progress only in its own
                // callback.
                sharedGroupsLoader.load()
                teamMembersLoader.load()
                viewState.setClickListeners()
            }
        }
    }

    override fun onSharedGroupsLoaded(sharedGroups: List<SharedGroup>) {
        viewState.hideGroupProgress()
        // An empty list hides both the list and its subtitle. For example, zero groups means
        // updateGroupsList is never called.
        if (sharedGroups.isEmpty()) {
            viewState.hideGroupsList()
            viewState.hideGroupsSubtitle()
        } else {
            viewState.updateGroupsList(sharedGroups)
        }
    }

    override fun onTeamMembersLoadFailed() {
        viewState.hideMembersProgress()
        viewState.showMembersError()
    }

    override fun onTeamMembersLoaded(teamMembers: List<TeamMember>) {
        // This mirrors onSharedGroupsLoaded for the members section. Progress is hidden first in
        // both branches.
        viewState.hideMembersProgress()
        if (teamMembers.isEmpty()) {
            viewState.hideMembersList()
            viewState.hideMembersSubtitle()
        } else {
            viewState.updateMembersList(teamMembers)
        }
    }

    fun onViewReady() {
    }

    fun onBackPressed() {
        viewState.closeExpiredTeamTrialScreen()
    }

    override fun onTrialStateChanged(renew: Boolean) {

    }

    override fun onTrialDataFailed() {
        // Only the groups section reacts to this failure. Its progress stops and its error is
        // shown, while the members section is left as it is.
        viewState.hideGroupProgress()
        viewState.showGroupError()
    }

    override fun onTrialRenewed() {
        viewState.closeExpiredTeamTrialScreen()
    }

    override fun onNoTeam() {
        // Shows the empty state without touching the progress indicators. In the shown code, those
        // are hidden only in the loaded and failed callbacks.
        viewState.showNoMembersNoSharedGroups()
    }

    fun copySupportEmailToClipboard(label: String, text: String) {
        presenterScope.launch {
            clipboardHelper.copyToClipboard(label, text)
        }
    }

    fun onSupportClicked() {
        AnalyticsTracker.getInstance().trackSupportClicked()
        // If no API key is stored, nothing follows the analytics event. Otherwise the key's
        // username goes to the view.
        AppStorage.getInstance().getApiKey()?.apply { viewState.openAccountInBrowser(this.username) }
    }

    fun onBrowserNotFound() {
        AppStorage.getInstance().getApiKey()?.apply { viewState.showCouldNotOpenBrowser(this.username) }
    }

    fun onDecideLaterButtonPressed() {
        presenterScope.launch {
            AnalyticsTracker.getInstance().trackDecideLaterPressed()
            // The time is saved with System.currentTimeMillis. The screen closes only after
            // saveDecideLaterTime returns inside the same coroutine.
            decideLaterHandler.saveDecideLaterTime(System.currentTimeMillis())
            viewState.closeExpiredTeamTrialScreen()
        }
    }

    fun onInviteClicked() {
        AnalyticsTracker.getInstance().trackInviteClicked()
        viewState.sendSupportEmail()
    }

    fun onContinueClicked() {
        AnalyticsTracker.getInstance().trackContinueClicked()
        // Continue only opens the stay-on-premium dialog, and no state is saved here.
        viewState.showStayOnPremiumDialog()
    }

    fun onHelpClicked() {
        viewState.showAccountScreen()
    }

    fun onNoEmailClientFound() {
        viewState.showNoEmailClientDialog()
    }
}
