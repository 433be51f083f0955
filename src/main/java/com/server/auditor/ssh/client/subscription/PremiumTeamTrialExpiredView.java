/*
 * Declares what the team-trial-expired presenter can ask of its screen. It lays out and wires the
 * views, fills and toggles the team members and shared groups sections with their progress, error
 * and empty states, and leaves through the browser, email, dialogs or the account screen.
 */
package com.server.auditor.ssh.client.subscription;

import com.server.auditor.ssh.client.fragments.hostngroups.SharedGroup;
import com.server.auditor.ssh.client.navigation.TeamMember;

import java.util.List;

import moxy.MvpView;
import moxy.viewstate.strategy.alias.AddToEndSingle;
import moxy.viewstate.strategy.alias.OneExecution;

/**
 * View of the team-trial-expired screen. Section states are AddToEndSingle and replayed on each
 * attach; navigation, dialogs and intents are OneExecution.
 */
public interface PremiumTeamTrialExpiredView extends MvpView {
    @AddToEndSingle
    void initViews();

    @AddToEndSingle
    void setClickListeners();

    @OneExecution
    void openAccountInBrowser(String username);

    @OneExecution
    void sendSupportEmail();

    @AddToEndSingle
    void showHighlightedSubtitles();

    /**
     * OneExecution calls reach the view once, or on the next attach if no view is attached, so a
     * dialog is not shown again after the screen is recreated.
     */
    @OneExecution
    void showNoEmailClientDialog();

    @OneExecution
    void showStayOnPremiumDialog();

    @OneExecution
    void closeExpiredTeamTrialScreen();

    @OneExecution
    void showCouldNotOpenBrowser(String username);

    @AddToEndSingle
    void updateGroupsList(List<SharedGroup> list);

    @AddToEndSingle
    void updateMembersList(List<TeamMember> list);

    @AddToEndSingle
    void hideGroupsSubtitle();

    @AddToEndSingle
    void hideMembersSubtitle();

    /**
     * Moxy keeps only the latest call of each AddToEndSingle method, queued by when it was made,
     * so of this show/hide pair the one called last is replayed last and wins.
     */
    @AddToEndSingle
    void showGroupProgress();

    @AddToEndSingle
    void hideGroupProgress();

    @AddToEndSingle
    void showGroupError();

    @AddToEndSingle
    void showGroupsNetworkError();

    @AddToEndSingle
    void showMembersProgress();

    @AddToEndSingle
    void hideMembersList();

    @AddToEndSingle
    void hideGroupsList();

    @AddToEndSingle
    void hideMembersProgress();

    @AddToEndSingle
    void showMembersNetworkError();

    @AddToEndSingle
    void showMembersError();

    @AddToEndSingle
    void showNoMembersNoSharedGroups();

    @OneExecution
    void showAccountScreen();
}
