/*
 * Lists what a presenter can ask of the premium and subscription screen: slide and price setup,
 * plan-switch confirmations, billing hand-offs, team and shared-group data, and finishing. The
 * annotation on each method chooses its Moxy strategy. One-execution calls reach a view once.
 * Add-to-end-single calls stay queued, keeping only the latest call of each method, and replay to
 * every view that attaches later.
 */
package com.server.auditor.ssh.client.subscription;

import android.content.DialogInterface;
import android.content.Intent;

import com.server.auditor.ssh.client.fragments.hostngroups.SharedGroup;
import com.server.auditor.ssh.client.navigation.TeamMember;

import java.util.ArrayList;
import java.util.List;

import moxy.MvpView;
import moxy.viewstate.strategy.alias.AddToEndSingle;
import moxy.viewstate.strategy.alias.OneExecution;

public interface PremiumView extends MvpView {
    @OneExecution
    void initSlides(ArrayList<Integer> slides);

    /**
     * Add-to-end-single: each new call replaces the queued one, so a recreated view gets only the
     * latest expired type.
     */
    @AddToEndSingle
    void initExpiredType(String expiredType);

    @AddToEndSingle
    void initBillingHelper();

    @AddToEndSingle
    void updatePriceTexts(
            String monthlyPrice,
            String yearlyPrice,
            String yearlyMonthlyPrice,
            String discountPrice,
            String trialPrice
    );

    @OneExecution
    void showTeamMembersFetchingError();

    @OneExecution
    void subscribeMonthly();

    @AddToEndSingle
    void updateHeaderTitleText(String headerTitle);

    /**
     * One-execution, so an activity result is handed to the billing code once and is not replayed
     * into a recreated view.
     */
    @OneExecution
    void billingHandleActivityResult(
            int requestCode,
            int resultCode,
            Intent data
    );

    @OneExecution
    void startDowngradeToFree(int requestCode);

    @OneExecution
    void showSharedGroupsFetchingError();

    @AddToEndSingle
    void initViews();

    @AddToEndSingle
    void switchCurrentPage(int pageIndex);

    @OneExecution
    void subscribeYearly();

    @OneExecution
    void finishWithSuccess();

    @OneExecution
    void showSharedGroupsFetchingNetworkError();

    @OneExecution
    void updateSharedGroupsList(List<SharedGroup> sharedGroups);

    @OneExecution
    void showTeamMembersFetchingNetworkError();

    /**
     * The click listeners travel with the command, so the dialog buttons run the callbacks passed
     * here whenever the view finally shows it.
     */
    @OneExecution
    void showSwitchToPremiumMonthlyConfirmation(
            String title,
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener
    );

    @OneExecution
    void showSwitchToBasicConfirmation(
            String title,
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener
    );

    @OneExecution
    void showSwitchToPremiumYearlyConfirmation(
            String title,
            String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnClickListener negativeListener
    );

    @AddToEndSingle
    void replacePurchaseToRestoreButton();

    @OneExecution
    void updateShowBasicPlan(boolean showBasicPlan);

    @OneExecution
    void updateTeamMembersList(List<TeamMember> teamMembersList);

    @OneExecution
    void finishWithFail();
}
