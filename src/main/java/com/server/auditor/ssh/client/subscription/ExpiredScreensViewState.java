/*
 * Relays each ExpiredScreensView call to the attached views through Moxy's command queue. Every
 * method wraps its arguments in a command and queues it with beforeApply. It then either returns
 * at once when no view is attached, or calls each attached view and passes the command to
 * afterApply. All four commands use the one-execution strategy, so afterApply takes a delivered
 * command out of the queue. An undelivered command waits there until a view attaches and Moxy runs
 * its apply method.
 */
package com.server.auditor.ssh.client.subscription;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

public class ExpiredScreensViewState extends MvpViewState<ExpiredScreensView> implements ExpiredScreensView {

    /**
     * The tag string passed to super names the view method, and the strategy class decides how
     * long the command stays queued.
     */
    public class FinishScreenCommand extends ViewCommand<ExpiredScreensView> {

        FinishScreenCommand() {
            super("finishScreen", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(ExpiredScreensView view) {
            view.finishScreen();
        }
    }

    @Override
    public void finishScreen() {
        FinishScreenCommand finishScreenCommand = new FinishScreenCommand();
        // Queueing comes before the view check, so a finish requested while the screen is detached
        // is not lost.
        this.viewCommands.beforeApply(finishScreenCommand);

        // Example: with no view, the command stays queued; when a view attaches, Moxy calls apply,
        // which runs finishScreen once.
        if (hasNotView()) {
            return;
        }

        for (ExpiredScreensView view : this.views) {
            view.finishScreen();
        }

        // Dropping the command here stops a later attach from finishing the screen a second time.
        this.viewCommands.afterApply(finishScreenCommand);
    }

    public class FetchingAccountScreenCommand extends ViewCommand<ExpiredScreensView> {

        FetchingAccountScreenCommand() {
            super("showFetchingAccountScreen", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(ExpiredScreensView view) {
            view.showFetchingAccountScreen();
        }
    }

    @Override
    public void showFetchingAccountScreen() {
        FetchingAccountScreenCommand fetchingAccountScreenCommand = new FetchingAccountScreenCommand();
        this.viewCommands.beforeApply(fetchingAccountScreenCommand);

        if (hasNotView()) {
            return;
        }

        for (ExpiredScreensView view : this.views) {
            view.showFetchingAccountScreen();
        }

        this.viewCommands.afterApply(fetchingAccountScreenCommand);
    }

    public class NavigateToTeamTrialExpiredCommand extends ViewCommand<ExpiredScreensView> {
        /**
         * Kept so a delayed delivery passes the same flag the presenter sent, not a value read at
         * attach time.
         */
        public final boolean teamTrialExpired;

        NavigateToTeamTrialExpiredCommand(boolean teamTrialExpired) {
            super("navigateToTeamTrialExpiredScreen", OneExecutionStateStrategy.class);
            this.teamTrialExpired = teamTrialExpired;
        }

        @Override
        public void apply(ExpiredScreensView view) {
            view.navigateToTeamTrialExpiredScreen(teamTrialExpired);
        }
    }

    @Override
    public void navigateToTeamTrialExpiredScreen(boolean teamTrialExpired) {
        NavigateToTeamTrialExpiredCommand navigateToTeamTrialExpiredCommand = new NavigateToTeamTrialExpiredCommand(teamTrialExpired);
        this.viewCommands.beforeApply(navigateToTeamTrialExpiredCommand);

        if (hasNotView()) {
            return;
        }

        for (ExpiredScreensView view : this.views) {
            view.navigateToTeamTrialExpiredScreen(teamTrialExpired);
        }

        this.viewCommands.afterApply(navigateToTeamTrialExpiredCommand);
    }

    public class NavigateToPremiumExpiredCommand extends ViewCommand<ExpiredScreensView> {
        /**
         * Captured the same way as teamTrialExpired; apply hands it to
         * navigateToPremiumExpiredScreen unchanged.
         */
        public final boolean allowFreePlan;

        NavigateToPremiumExpiredCommand(boolean allowFreePlan) {
            super("navigateToPremiumExpiredScreen", OneExecutionStateStrategy.class);
            this.allowFreePlan = allowFreePlan;
        }

        @Override
        public void apply(ExpiredScreensView view) {
            view.navigateToPremiumExpiredScreen(allowFreePlan);
        }
    }

    @Override
    public void navigateToPremiumExpiredScreen(boolean allowFreePlan) {
        NavigateToPremiumExpiredCommand navigateToPremiumExpiredCommand = new NavigateToPremiumExpiredCommand(allowFreePlan);
        this.viewCommands.beforeApply(navigateToPremiumExpiredCommand);

        if (hasNotView()) {
            return;
        }

        for (ExpiredScreensView view : this.views) {
            view.navigateToPremiumExpiredScreen(allowFreePlan);
        }

        this.viewCommands.afterApply(navigateToPremiumExpiredCommand);
    }
}
