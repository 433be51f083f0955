/*
 * Commands a presenter sends to the expired-subscription screen; every one is one-execution,
 * reaching a view once, either now or at its next attach.
 */
package com.server.auditor.ssh.client.subscription;

import moxy.MvpView;
import moxy.viewstate.strategy.alias.OneExecution;

public interface ExpiredScreensView extends MvpView {
    @OneExecution
    void finishScreen();

    @OneExecution
    void showFetchingAccountScreen();

    @OneExecution
    void navigateToTeamTrialExpiredScreen(boolean teamTrialExpired);

    @OneExecution
    void navigateToPremiumExpiredScreen(boolean allowFreePlan);
}
