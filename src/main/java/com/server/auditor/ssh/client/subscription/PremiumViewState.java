/*
 * Relays every PremiumView call to the attached views through Moxy's shared command queue,
 * viewCommands. Each method wraps its arguments in a command whose apply repeats the call, and
 * queues it with beforeApply. It returns early when no view is attached, and otherwise calls each
 * view directly before passing the command to afterApply. The strategy set in each command
 * constructor decides what stays queued. One-execution commands leave once delivered, while
 * add-to-end-single commands stay, displacing any earlier command of the same kind, and replay to
 * each newly attached view in queue order.
 */
package com.server.auditor.ssh.client.subscription;

import android.content.DialogInterface;
import android.content.Intent;

import com.server.auditor.ssh.client.fragments.hostngroups.SharedGroup;
import com.server.auditor.ssh.client.navigation.TeamMember;

import java.util.ArrayList;
import java.util.List;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndSingleStrategy;
import moxy.viewstate.strategy.OneExecutionStateStrategy;

/**
 * Extends MvpViewState, which owns the views set and the viewCommands queue that every method
 * below works with.
 */
public class PremiumViewState extends MvpViewState<PremiumView> implements PremiumView {

    /**
     * One-execution: slides are delivered once, so a view recreated after delivery does not
     * receive them again from this state.
     */
    public class InitSlidesCommand extends ViewCommand<PremiumView> {
        /**
         * Holds the caller's list itself, not a copy, so changes made to it before a queued
         * command runs are what the view sees.
         */
        public final ArrayList<Integer> slides;

        InitSlidesCommand(ArrayList<Integer> slides) {
            // The tag passed to super is the view method's name; the strategy class decides
            // whether the command stays queued after delivery.
            super("initSlides", OneExecutionStateStrategy.class);
            this.slides = slides;
        }

        @Override
        public void apply(PremiumView view) {
            // Runs when Moxy replays the queue to a newly attached view, repeating the original
            // call with the stored slides.
            view.initSlides(slides);
        }
    }

    @Override
    public void initSlides(ArrayList<Integer> slides) {
        // Built before the view check because the queue needs the command even when no view can
        // take the call yet.
        InitSlidesCommand initSlidesCommand = new InitSlidesCommand(slides);
        this.viewCommands.beforeApply(initSlidesCommand);

        // Example: if initSlides runs before any view attaches, the command waits in viewCommands;
        // on attach Moxy calls its apply, then removes it.
        if (hasNotView()) {
            return;
        }

        // Views are called directly here rather than through apply; both paths make the same call
        // with the same arguments.
        for (PremiumView view : this.views) {
            view.initSlides(slides);
        }

        // For this one-execution command, afterApply removes it from the queue, completing
        // delivery.
        this.viewCommands.afterApply(initSlidesCommand);
    }

    /**
     * Add-to-end-single: the command stays queued after delivery and is replayed to each later
     * view; a newer call replaces it.
     */
    public class InitExpiredTypeCommand extends ViewCommand<PremiumView> {
        public final String expiredType;

        InitExpiredTypeCommand(String expiredType) {
            super("initExpiredType", AddToEndSingleStrategy.class);
            this.expiredType = expiredType;
        }

        @Override
        public void apply(PremiumView view) {
            view.initExpiredType(expiredType);
        }
    }

    @Override
    public void initExpiredType(String expiredType) {
        InitExpiredTypeCommand initExpiredTypeCommand = new InitExpiredTypeCommand(expiredType);
        // Example: initExpiredType(first) then initExpiredType(second) while detached leaves one
        // command, carrying second, at the end of the queue.
        this.viewCommands.beforeApply(initExpiredTypeCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.initExpiredType(expiredType);
        }

        // Under add-to-end-single, afterApply leaves the queue as it is, so the expired type is
        // still restored when a view reattaches.
        this.viewCommands.afterApply(initExpiredTypeCommand);
    }

    /**
     * Kept in the queue, so every newly attached view sets up its own billing helper from this
     * command.
     */
    public class InitBillingHelperCommand extends ViewCommand<PremiumView> {
        InitBillingHelperCommand() {
            super("initBillingHelper", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            // Replaying this command on attach is how a new view instance gets its billing helper
            // without a fresh presenter call.
            view.initBillingHelper();
        }
    }

    @Override
    public void initBillingHelper() {
        InitBillingHelperCommand initBillingHelperCommand = new InitBillingHelperCommand();
        // Queueing a new one removes the previous initBillingHelper command first, so at most one
        // stays queued.
        this.viewCommands.beforeApply(initBillingHelperCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.initBillingHelper();
        }

        this.viewCommands.afterApply(initBillingHelperCommand);
    }

    /**
     * The five price strings are stored in parameter order, and apply passes them back in that
     * same order.
     */
    public class UpdatePriceTextsCommand extends ViewCommand<PremiumView> {
        public final String monthlyPrice;
        public final String yearlyPrice;
        public final String yearlyMonthlyPrice;
        public final String discountPrice;
        public final String trialPrice;

        UpdatePriceTextsCommand(String monthlyPrice,
                                String yearlyPrice,
                                String yearlyMonthlyPrice,
                                String discountPrice,
                                String trialPrice) {
            super("updatePriceTexts", AddToEndSingleStrategy.class);
            this.monthlyPrice = monthlyPrice;
            this.yearlyPrice = yearlyPrice;
            this.yearlyMonthlyPrice = yearlyMonthlyPrice;
            this.discountPrice = discountPrice;
            this.trialPrice = trialPrice;
        }

        @Override
        public void apply(PremiumView view) {
            // Replay repeats the exact texts from the last call, not freshly computed prices.
            view.updatePriceTexts(
                    monthlyPrice,
                    yearlyPrice,
                    yearlyMonthlyPrice,
                    discountPrice,
                    trialPrice
            );
        }
    }

    @Override
    public void updatePriceTexts(String monthlyPrice,
                                 String yearlyPrice,
                                 String yearlyMonthlyPrice,
                                 String discountPrice,
                                 String trialPrice) {
        // Strings are stored and forwarded as given; no check or formatting happens here, so null
        // or empty values reach the view unchanged.
        UpdatePriceTextsCommand updatePriceTextsCommand = new UpdatePriceTextsCommand(
                monthlyPrice,
                yearlyPrice,
                yearlyMonthlyPrice,
                discountPrice,
                trialPrice
        );
        // A later updatePriceTexts call replaces this queued command, so a reattached view sees
        // only the newest prices.
        this.viewCommands.beforeApply(updatePriceTextsCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            // Each attached view receives the same five strings in the same order as the queued
            // command holds them.
            view.updatePriceTexts(
                    monthlyPrice,
                    yearlyPrice,
                    yearlyMonthlyPrice,
                    discountPrice,
                    trialPrice
            );
        }

        this.viewCommands.afterApply(updatePriceTextsCommand);
    }

    /**
     * One-execution: the error is shown once and does not reappear when the view is recreated.
     */
    public class ShowTeamMembersFetchingErrorCommand extends ViewCommand<PremiumView> {
        ShowTeamMembersFetchingErrorCommand() {
            super("showTeamMembersFetchingError", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.showTeamMembersFetchingError();
        }
    }

    @Override
    public void showTeamMembersFetchingError() {
        ShowTeamMembersFetchingErrorCommand showTeamMembersFetchingErrorCommand = new ShowTeamMembersFetchingErrorCommand();
        // If no view is attached, the error still reaches the next view to attach, once.
        this.viewCommands.beforeApply(showTeamMembersFetchingErrorCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.showTeamMembersFetchingError();
        }

        this.viewCommands.afterApply(showTeamMembersFetchingErrorCommand);
    }

    /**
     * One-execution keeps a recreated view from starting the monthly purchase a second time.
     */
    public class SubscribeMonthlyCommand extends ViewCommand<PremiumView> {
        SubscribeMonthlyCommand() {
            super("subscribeMonthly", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.subscribeMonthly();
        }
    }

    @Override
    public void subscribeMonthly() {
        SubscribeMonthlyCommand subscribeMonthlyCommand = new SubscribeMonthlyCommand();
        // Queued first, so a purchase requested while the view is detached starts when a view
        // attaches.
        this.viewCommands.beforeApply(subscribeMonthlyCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.subscribeMonthly();
        }

        this.viewCommands.afterApply(subscribeMonthlyCommand);
    }

    /**
     * Add-to-end-single: only the latest header title stays queued, and it is reapplied on each
     * reattach.
     */
    public class UpdateHeaderTitleTextCommand extends ViewCommand<PremiumView> {
        public final String headerTitle;

        UpdateHeaderTitleTextCommand(String headerTitle) {
            super("updateHeaderTitleText", AddToEndSingleStrategy.class);
            this.headerTitle = headerTitle;
        }

        @Override
        public void apply(PremiumView view) {
            // Called on every reattach while the command remains queued.
            view.updateHeaderTitleText(headerTitle);
        }
    }

    @Override
    public void updateHeaderTitleText(String headerTitle) {
        UpdateHeaderTitleTextCommand updateHeaderTitleTextCommand = new UpdateHeaderTitleTextCommand(headerTitle);
        // Example: titles set as A then B while detached leave just the B command, appended at the
        // end of the queue.
        this.viewCommands.beforeApply(updateHeaderTitleTextCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.updateHeaderTitleText(headerTitle);
        }

        this.viewCommands.afterApply(updateHeaderTitleTextCommand);
    }

    /**
     * Carries the activity result into the view's billing handling; data is stored as received,
     * including when Android delivers it as null.
     */
    public class BillingHandleActivityResultCommand extends ViewCommand<PremiumView> {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        BillingHandleActivityResultCommand(int requestCode, int resultCode, Intent data) {
            super("billingHandleActivityResult", OneExecutionStateStrategy.class);
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        @Override
        public void apply(PremiumView view) {
            // Replays the stored request code, result code and data to a view that attached after
            // the result arrived.
            view.billingHandleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void billingHandleActivityResult(int requestCode, int resultCode, Intent data) {
        BillingHandleActivityResultCommand billingHandleActivityResultCommand = new BillingHandleActivityResultCommand(
                requestCode,
                resultCode,
                data
        );
        // One-execution: a result queued while detached is handed over once at the next attach,
        // not twice.
        this.viewCommands.beforeApply(billingHandleActivityResultCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.billingHandleActivityResult(requestCode, resultCode, data);
        }

        this.viewCommands.afterApply(billingHandleActivityResultCommand);
    }

    /**
     * One-execution: requestCode is passed through unchanged, and the downgrade starts once, on the
     * current or next attached view.
     */
    public class StartDowngradeToFreeCommand extends ViewCommand<PremiumView> {
        public final int requestCode;

        StartDowngradeToFreeCommand(int requestCode) {
            super("startDowngradeToFree", OneExecutionStateStrategy.class);
            this.requestCode = requestCode;
        }

        @Override
        public void apply(PremiumView view) {
            view.startDowngradeToFree(requestCode);
        }
    }

    @Override
    public void startDowngradeToFree(int requestCode) {
        StartDowngradeToFreeCommand startDowngradeToFreeCommand = new StartDowngradeToFreeCommand(requestCode);
        this.viewCommands.beforeApply(startDowngradeToFreeCommand);

        if (hasNotView()) {
            return;
        }

        // With several views attached, each one starts its own downgrade in this loop.
        for (PremiumView view : this.views) {
            view.startDowngradeToFree(requestCode);
        }

        this.viewCommands.afterApply(startDowngradeToFreeCommand);
    }

    /**
     * One-execution, like the team-members error, so a recreated view does not show the
     * shared-groups error again.
     */
    public class ShowSharedGroupsFetchingErrorCommand extends ViewCommand<PremiumView> {
        ShowSharedGroupsFetchingErrorCommand() {
            super("showSharedGroupsFetchingError", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.showSharedGroupsFetchingError();
        }
    }

    @Override
    public void showSharedGroupsFetchingError() {
        ShowSharedGroupsFetchingErrorCommand showSharedGroupsFetchingErrorCommand = new ShowSharedGroupsFetchingErrorCommand();
        this.viewCommands.beforeApply(showSharedGroupsFetchingErrorCommand);

        if (hasNotView()) {
            return;
        }

        // Only reached with a view attached; the error is shown in each attached view.
        for (PremiumView view : this.views) {
            view.showSharedGroupsFetchingError();
        }

        this.viewCommands.afterApply(showSharedGroupsFetchingErrorCommand);
    }

    /**
     * Add-to-end-single: view setup replays on every attach, so a freshly created view instance
     * gets its views initialised.
     */
    public class InitViewsCommand extends ViewCommand<PremiumView> {
        InitViewsCommand() {
            super("initViews", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.initViews();
        }
    }

    @Override
    public void initViews() {
        InitViewsCommand initViewsCommand = new InitViewsCommand();
        // Order matters on replay: initViews, then switchCurrentPage(1), then initViews again
        // while detached leaves switchCurrentPage first and initViews last, because the newer
        // initViews moves to the end.
        this.viewCommands.beforeApply(initViewsCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.initViews();
        }

        this.viewCommands.afterApply(initViewsCommand);
    }

    public class SwitchCurrentPageCommand extends ViewCommand<PremiumView> {
        /**
         * No bounds check happens here; the index reaches the view unchanged, so the view must
         * handle whatever index the presenter sends.
         */
        public final int pageIndex;

        SwitchCurrentPageCommand(int pageIndex) {
            super("switchCurrentPage", AddToEndSingleStrategy.class);
            this.pageIndex = pageIndex;
        }

        @Override
        public void apply(PremiumView view) {
            // Replays the stored index, so a reattached view lands on the last page the presenter
            // selected.
            view.switchCurrentPage(pageIndex);
        }
    }

    @Override
    public void switchCurrentPage(int pageIndex) {
        SwitchCurrentPageCommand switchCurrentPageCommand = new SwitchCurrentPageCommand(pageIndex);
        // Example: switchCurrentPage(0) then switchCurrentPage(2) while detached leaves only the
        // page 2 command, so a reattached view opens page 2.
        this.viewCommands.beforeApply(switchCurrentPageCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.switchCurrentPage(pageIndex);
        }

        this.viewCommands.afterApply(switchCurrentPageCommand);
    }

    /**
     * One-execution, so the yearly purchase is started once and not again when a view reattaches.
     */
    public class SubscribeYearlyCommand extends ViewCommand<PremiumView> {
        SubscribeYearlyCommand() {
            super("subscribeYearly", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.subscribeYearly();
        }
    }

    @Override
    public void subscribeYearly() {
        SubscribeYearlyCommand subscribeYearlyCommand = new SubscribeYearlyCommand();
        // Queued first, so a yearly purchase asked for while detached starts on the next attach.
        this.viewCommands.beforeApply(subscribeYearlyCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.subscribeYearly();
        }

        this.viewCommands.afterApply(subscribeYearlyCommand);
    }

    /**
     * One-execution: a recreated view is not finished a second time by a replay.
     */
    public class FinishWithSuccessCommand extends ViewCommand<PremiumView> {
        FinishWithSuccessCommand() {
            super("finishWithSuccess", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.finishWithSuccess();
        }
    }

    @Override
    public void finishWithSuccess() {
        FinishWithSuccessCommand finishWithSuccessCommand = new FinishWithSuccessCommand();
        // A success requested while detached stays queued and closes the next view that attaches.
        this.viewCommands.beforeApply(finishWithSuccessCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.finishWithSuccess();
        }

        this.viewCommands.afterApply(finishWithSuccessCommand);
    }

    /**
     * A separate command from showSharedGroupsFetchingError, delivered once under one-execution.
     */
    public class ShowSharedGroupsFetchingNetworkErrorCommand extends ViewCommand<PremiumView> {
        ShowSharedGroupsFetchingNetworkErrorCommand() {
            super("showSharedGroupsFetchingNetworkError", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.showSharedGroupsFetchingNetworkError();
        }
    }

    @Override
    public void showSharedGroupsFetchingNetworkError() {
        ShowSharedGroupsFetchingNetworkErrorCommand showSharedGroupsFetchingNetworkErrorCommand = new ShowSharedGroupsFetchingNetworkErrorCommand();
        this.viewCommands.beforeApply(showSharedGroupsFetchingNetworkErrorCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.showSharedGroupsFetchingNetworkError();
        }

        this.viewCommands.afterApply(showSharedGroupsFetchingNetworkErrorCommand);
    }

    /**
     * One-execution: unlike the add-to-end-single commands, the list is not replayed, so a view
     * recreated after delivery starts without it.
     */
    public class UpdateSharedGroupsListCommand extends ViewCommand<PremiumView> {
        /**
         * Keeps the caller's list reference; no copy is made before a queued delivery.
         */
        public final List<SharedGroup> sharedGroups;

        UpdateSharedGroupsListCommand(List<SharedGroup> sharedGroups) {
            super("updateSharedGroupsList", OneExecutionStateStrategy.class);
            this.sharedGroups = sharedGroups;
        }

        @Override
        public void apply(PremiumView view) {
            // Runs only for a list queued while no view was attached; afterwards the command is
            // removed.
            view.updateSharedGroupsList(sharedGroups);
        }
    }

    @Override
    public void updateSharedGroupsList(List<SharedGroup> sharedGroups) {
        // Example: two updates while detached queue two commands, and both run in order when a
        // view attaches, because one-execution does not replace.
        UpdateSharedGroupsListCommand updateSharedGroupsListCommand = new UpdateSharedGroupsListCommand(sharedGroups);
        this.viewCommands.beforeApply(updateSharedGroupsListCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.updateSharedGroupsList(sharedGroups);
        }

        this.viewCommands.afterApply(updateSharedGroupsListCommand);
    }

    /**
     * Network-error twin of showTeamMembersFetchingError, handled the same way under
     * one-execution.
     */
    public class ShowTeamMembersFetchingNetworkErrorCommand extends ViewCommand<PremiumView> {
        ShowTeamMembersFetchingNetworkErrorCommand() {
            super("showTeamMembersFetchingNetworkError", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.showTeamMembersFetchingNetworkError();
        }
    }

    @Override
    public void showTeamMembersFetchingNetworkError() {
        ShowTeamMembersFetchingNetworkErrorCommand showTeamMembersFetchingNetworkErrorCommand = new ShowTeamMembersFetchingNetworkErrorCommand();
        // Queued first, so a network error reported while detached is shown at the next attach.
        this.viewCommands.beforeApply(showTeamMembersFetchingNetworkErrorCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.showTeamMembersFetchingNetworkError();
        }

        this.viewCommands.afterApply(showTeamMembersFetchingNetworkErrorCommand);
    }

    /**
     * Both click listeners are held by the command, so a dialog queued while detached still runs
     * the callbacks given here when shown later.
     */
    public class ShowSwitchToPremiumMonthlyConfirmationCommand extends ViewCommand<PremiumView> {
        public final String title;
        public final String message;
        /**
         * Held by reference while queued, keeping whatever the listener captures alive until the
         * command is delivered.
         */
        public final DialogInterface.OnClickListener positiveListener;
        public final DialogInterface.OnClickListener negativeListener;

        ShowSwitchToPremiumMonthlyConfirmationCommand(String title, String message,
                DialogInterface.OnClickListener positiveListener,
                DialogInterface.OnClickListener negativeListener) {
            super("showSwitchToPremiumMonthlyConfirmation", OneExecutionStateStrategy.class);
            this.title = title;
            this.message = message;
            this.positiveListener = positiveListener;
            this.negativeListener = negativeListener;
        }

        @Override
        public void apply(PremiumView view) {
            view.showSwitchToPremiumMonthlyConfirmation(title, message, positiveListener, negativeListener);
        }
    }

    @Override
    public void showSwitchToPremiumMonthlyConfirmation(String title, String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        // The same command object is queued and reported to afterApply, so delivery removes
        // exactly this dialog request.
        ShowSwitchToPremiumMonthlyConfirmationCommand command = new ShowSwitchToPremiumMonthlyConfirmationCommand(title, message, positiveListener, negativeListener);
        this.viewCommands.beforeApply(command);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.showSwitchToPremiumMonthlyConfirmation(title, message, positiveListener, negativeListener);
        }

        this.viewCommands.afterApply(command);
    }

    /**
     * Same fields and one-execution flow as the monthly confirmation, but shown through
     * showSwitchToBasicConfirmation.
     */
    public class ShowSwitchToBasicConfirmationCommand extends ViewCommand<PremiumView> {
        public final String title;
        public final String message;
        public final DialogInterface.OnClickListener positiveListener;
        public final DialogInterface.OnClickListener negativeListener;

        ShowSwitchToBasicConfirmationCommand(String title, String message,
                DialogInterface.OnClickListener positiveListener,
                DialogInterface.OnClickListener negativeListener) {
            super("showSwitchToBasicConfirmation", OneExecutionStateStrategy.class);
            this.title = title;
            this.message = message;
            this.positiveListener = positiveListener;
            this.negativeListener = negativeListener;
        }

        @Override
        public void apply(PremiumView view) {
            view.showSwitchToBasicConfirmation(title, message, positiveListener, negativeListener);
        }
    }

    @Override
    public void showSwitchToBasicConfirmation(String title, String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        ShowSwitchToBasicConfirmationCommand command = new ShowSwitchToBasicConfirmationCommand(title, message, positiveListener, negativeListener);
        // Two requests while detached queue two dialogs, and both are shown on attach in call
        // order.
        this.viewCommands.beforeApply(command);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.showSwitchToBasicConfirmation(title, message, positiveListener, negativeListener);
        }

        this.viewCommands.afterApply(command);
    }

    /**
     * Yearly counterpart of the monthly confirmation command, with identical fields and
     * one-execution handling.
     */
    public class ShowSwitchToPremiumYearlyConfirmationCommand extends ViewCommand<PremiumView> {
        public final String title;
        public final String message;
        public final DialogInterface.OnClickListener positiveListener;
        public final DialogInterface.OnClickListener negativeListener;

        ShowSwitchToPremiumYearlyConfirmationCommand(String title, String message,
                DialogInterface.OnClickListener positiveListener,
                DialogInterface.OnClickListener negativeListener) {
            super("showSwitchToPremiumYearlyConfirmation", OneExecutionStateStrategy.class);
            this.title = title;
            this.message = message;
            this.positiveListener = positiveListener;
            this.negativeListener = negativeListener;
        }

        @Override
        public void apply(PremiumView view) {
            view.showSwitchToPremiumYearlyConfirmation(title, message, positiveListener, negativeListener);
        }
    }

    @Override
    public void showSwitchToPremiumYearlyConfirmation(String title, String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener) {
        ShowSwitchToPremiumYearlyConfirmationCommand command = new ShowSwitchToPremiumYearlyConfirmationCommand(title, message, positiveListener, negativeListener);
        // Queued before the view check, so a yearly confirmation requested while detached is shown
        // when a view attaches.
        this.viewCommands.beforeApply(command);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            // Each attached view gets the same listener objects, so a click in any one of them
            // runs the same callbacks.
            view.showSwitchToPremiumYearlyConfirmation(title, message, positiveListener, negativeListener);
        }

        this.viewCommands.afterApply(command);
    }

    /**
     * Add-to-end-single: the button swap is reapplied to every newly attached view, so a recreated
     * screen keeps the restore button.
     */
    public class ReplacePurchaseToRestoreButtonCommand extends ViewCommand<PremiumView> {
        ReplacePurchaseToRestoreButtonCommand() {
            super("replacePurchaseToRestoreButton", AddToEndSingleStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.replacePurchaseToRestoreButton();
        }
    }

    @Override
    public void replacePurchaseToRestoreButton() {
        ReplacePurchaseToRestoreButtonCommand command = new ReplacePurchaseToRestoreButtonCommand();
        // Repeated calls keep just one command in the queue, so replay swaps the button once.
        this.viewCommands.beforeApply(command);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.replacePurchaseToRestoreButton();
        }

        this.viewCommands.afterApply(command);
    }

    /**
     * One-execution, unlike the header title: the flag is not replayed, so a view recreated after
     * delivery does not get it again.
     */
    public class UpdateShowBasicPlanCommand extends ViewCommand<PremiumView> {
        public final boolean showBasicPlan;

        UpdateShowBasicPlanCommand(boolean showBasicPlan) {
            super("updateShowBasicPlan", OneExecutionStateStrategy.class);
            this.showBasicPlan = showBasicPlan;
        }

        @Override
        public void apply(PremiumView view) {
            // Replays only while still queued, which for one-execution means the flag was sent
            // when no view was attached.
            view.updateShowBasicPlan(showBasicPlan);
        }
    }

    @Override
    public void updateShowBasicPlan(boolean showBasicPlan) {
        UpdateShowBasicPlanCommand updateShowBasicPlanCommand = new UpdateShowBasicPlanCommand(showBasicPlan);
        // Example: updateShowBasicPlan(true) then updateShowBasicPlan(false) while detached queue
        // both commands, so the view receives true, then false.
        this.viewCommands.beforeApply(updateShowBasicPlanCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.updateShowBasicPlan(showBasicPlan);
        }

        this.viewCommands.afterApply(updateShowBasicPlanCommand);
    }

    /**
     * One-execution list delivery; the field keeps the caller's list without copying it.
     */
    public class UpdateTeamMembersListCommand extends ViewCommand<PremiumView> {
        public final List<TeamMember> teamMembers;

        UpdateTeamMembersListCommand(List<TeamMember> teamMembers) {
            super("updateTeamMembersList", OneExecutionStateStrategy.class);
            this.teamMembers = teamMembers;
        }

        @Override
        public void apply(PremiumView view) {
            view.updateTeamMembersList(teamMembers);
        }
    }

    @Override
    public void updateTeamMembersList(List<TeamMember> teamMembers) {
        UpdateTeamMembersListCommand updateTeamMembersListCommand = new UpdateTeamMembersListCommand(teamMembers);
        // Queued even without a view, so members fetched during a detach still reach the next
        // view, once.
        this.viewCommands.beforeApply(updateTeamMembersListCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.updateTeamMembersList(teamMembers);
        }

        this.viewCommands.afterApply(updateTeamMembersListCommand);
    }

    /**
     * One-execution: the failure finish reaches one attach only and is not replayed later.
     */
    public class FinishWithFailCommand extends ViewCommand<PremiumView> {
        FinishWithFailCommand() {
            super("finishWithFail", OneExecutionStateStrategy.class);
        }

        @Override
        public void apply(PremiumView view) {
            view.finishWithFail();
        }
    }

    @Override
    public void finishWithFail() {
        FinishWithFailCommand finishWithFailCommand = new FinishWithFailCommand();
        // Queued before the view check, so a failure reported while detached still closes the next
        // view that attaches.
        this.viewCommands.beforeApply(finishWithFailCommand);

        if (hasNotView()) {
            return;
        }

        for (PremiumView view : this.views) {
            view.finishWithFail();
        }

        // Removes the delivered command, so a later attach does not finish the screen with failure
        // again.
        this.viewCommands.afterApply(finishWithFailCommand);
    }
}
