/*
 * Renders the plan picker for a Moxy presenter and passes user actions back to it. The presenter
 * calls the view methods here to set the slides, prices, titles, lists, errors and dialogs; this
 * activity forwards page changes, button clicks, back presses and billing events to the presenter.
 * BillingHelper is created only when the presenter calls initBillingHelper, so purchase, restore
 * and billing results need that call first. Team slides start loads of the team members and shared
 * groups, which come back through the two list updates.
 */
package com.server.auditor.ssh.client.subscription

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.billing.BillingHelper
import com.server.auditor.ssh.client.fragments.hostngroups.SharedGroup
import com.server.auditor.ssh.client.navigation.TeamMember
import com.server.auditor.ssh.client.presenters.teamtrial.ChoosePlanPresenter
import moxy.MvpAppCompatActivity
import moxy.ktx.moxyPresenter

/**
 * The plan picker: one slide per offered plan, the prices, and the purchase, basic and restore
 * buttons. Team slides list the team's members and shared groups.
 */
class ChoosePlanActivity : MvpAppCompatActivity(R.layout.choose_plan_activity), PremiumView, BillingHelper.Listener {

    private val presenter by moxyPresenter {
        // The allow-free-plan flag comes from the starting intent and is false when the extra is
        // missing.
        ChoosePlanPresenter(intent.getBooleanExtra(EXTRA_ALLOW_FREE_PLAN, false))
    }
    /**
     * Set only in initBillingHelper; any billing call made before that throws, since the lateinit
     * field has no value yet.
     */
    private lateinit var billingHelper: BillingHelper
    /**
     * Looked up on each access rather than held.
     */
    private val pager: ViewPager2 get() = findViewById(R.id.plans_pager)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The back press goes to the presenter instead of the default handling, so closing the
        // screen is the presenter's choice.
        onBackPressedDispatcher.addCallback(this) { presenter.onBackPressed() }
        presenter.startTrialChecksIfNeeded()
    }

    override fun initSlides(slides: ArrayList<Int>) {
        // Each slide value is an index into this array, so slides 0 and 2 show the first and third
        // titles.
        val titles = resources.getStringArray(R.array.choose_plan_slide_titles)
        pager.adapter = SlidesAdapter(slides.map { titles[it] })
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                presenter.onPageSelected(position)
                // Checked by slide value, not by position; the members and groups are loaded again
                // each time a team slide is selected.
                if (slides[position] in TEAM_PLANS) {
                    presenter.loadTeamMembers()
                    presenter.loadSharedGroups()
                }
                // With three slides, selecting position 2 reports the last item.
                if (position == slides.size - 1) {
                    presenter.onLastItemDisplayed(position)
                }
            }
        })
    }

    override fun initExpiredType(expiredType: String) {
        // The presenter picks the slides, title and flows by the expired type; nothing else shows it.
    }

    override fun initBillingHelper() {
        billingHelper = BillingHelper(this, this)
    }

    /**
     * All prices arrive as ready-made text and are shown as given.
     */
    override fun updatePriceTexts(
        monthlyPrice: String,
        yearlyPrice: String,
        yearlyMonthlyPrice: String,
        discountPrice: String,
        trialPrice: String
    ) {
        findViewById<TextView>(R.id.monthly_price).text = monthlyPrice
        findViewById<TextView>(R.id.yearly_price).text = yearlyPrice
        findViewById<TextView>(R.id.yearly_monthly_price).text = yearlyMonthlyPrice
        findViewById<TextView>(R.id.discount_price).text = discountPrice
        findViewById<TextView>(R.id.trial_price).text = trialPrice
    }

    override fun showTeamMembersFetchingError() = showError(R.id.team_members_error, R.string.team_members_fetching_error)

    /**
     * Network failures of both lists share one text but show in each list's own error view.
     */
    override fun showTeamMembersFetchingNetworkError() = showError(R.id.team_members_error, R.string.network_is_unreachable)

    override fun showSharedGroupsFetchingError() = showError(R.id.shared_groups_error, R.string.shared_groups_fetching_error)

    override fun showSharedGroupsFetchingNetworkError() = showError(R.id.shared_groups_error, R.string.network_is_unreachable)

    /**
     * The error view is made visible, and nothing here hides it again.
     */
    private fun showError(viewId: Int, textId: Int) {
        findViewById<TextView>(viewId).apply {
            setText(textId)
            visibility = View.VISIBLE
        }
    }

    /**
     * The two purchases differ only in their product id.
     */
    override fun subscribeMonthly() = billingHelper.purchase(PRODUCT_MONTHLY)

    override fun subscribeYearly() = billingHelper.purchase(PRODUCT_YEARLY)

    override fun updateHeaderTitleText(headerTitle: String) {
        findViewById<TextView>(R.id.header_title).text = headerTitle
    }

    override fun billingHandleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        billingHelper.handleActivityResult(requestCode, resultCode, data)

    /**
     * The downgrade is confirmed in the app, and the answer is fed back as an activity result with
     * the given request code: OK as RESULT_OK and Cancel as RESULT_CANCELED, with no data.
     */
    override fun startDowngradeToFree(requestCode: Int) = showConfirmation(
        getString(R.string.downgrade_dialog_title),
        getString(R.string.downgrade_dialog_message),
        { _, _ -> presenter.onActivityResult(requestCode, Activity.RESULT_OK, null) },
        { _, _ -> presenter.onActivityResult(requestCode, Activity.RESULT_CANCELED, null) }
    )

    /**
     * Monthly goes to upgrade and yearly to switch-to-premium; replacePurchaseToRestoreButton can
     * later rebind the monthly button.
     */
    override fun initViews() {
        findViewById<Button>(R.id.monthly_button).setOnClickListener { presenter.onUpgradeClicked() }
        findViewById<Button>(R.id.yearly_button).setOnClickListener { presenter.onSwitchToPremiumClicked() }
        findViewById<Button>(R.id.basic_button).setOnClickListener { presenter.onSwitchToBasicClicked() }
        findViewById<Button>(R.id.restore_button).setOnClickListener { presenter.onRestoreClicked() }
    }

    override fun switchCurrentPage(pageIndex: Int) {
        // A change of page also fires onPageSelected, so the same loads and the last-item check
        // run.
        pager.currentItem = pageIndex
    }

    override fun finishWithSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun finishWithFail() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun updateSharedGroupsList(sharedGroups: List<SharedGroup>) {
        // One group title per line, in the order received.
        findViewById<TextView>(R.id.shared_groups_text).text = sharedGroups.joinToString("\n") { it.model.title }
    }

    override fun updateTeamMembersList(teamMembersList: List<TeamMember>) {
        findViewById<TextView>(R.id.team_members_text).text = teamMembersList.joinToString("\n") { it.email }
    }

    /**
     * The three confirmations differ only in their texts and listeners, which the presenter
     * builds.
     */
    override fun showSwitchToPremiumMonthlyConfirmation(
        title: String,
        message: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ) = showConfirmation(title, message, positiveListener, negativeListener)

    override fun showSwitchToBasicConfirmation(
        title: String,
        message: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ) = showConfirmation(title, message, positiveListener, negativeListener)

    override fun showSwitchToPremiumYearlyConfirmation(
        title: String,
        message: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ) = showConfirmation(title, message, positiveListener, negativeListener)

    private fun showConfirmation(
        title: String,
        message: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ) {
        // OK runs the positive listener and Cancel the negative one; dismissing the dialog any
        // other way runs neither.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(R.string.cancel, negativeListener)
            .show()
    }

    /** The purchase button becomes the restore-purchase button. */
    override fun replacePurchaseToRestoreButton() {
        findViewById<Button>(R.id.monthly_button).apply {
            setText(R.string.restore_purchase)
            // The new listener replaces presenter.onUpgradeClicked, so this button restores
            // through BillingHelper directly.
            setOnClickListener { billingHelper.restore() }
        }
    }

    override fun updateShowBasicPlan(showBasicPlan: Boolean) {
        // GONE also frees the space the button took.
        findViewById<Button>(R.id.basic_button).visibility = if (showBasicPlan) View.VISIBLE else View.GONE
    }

    /**
     * Both result paths, from the billing helper and from the downgrade dialog, end in
     * presenter.onActivityResult.
     */
    override fun onPurchaseFlowResult(requestCode: Int, resultCode: Int, data: Intent) =
        presenter.onActivityResult(requestCode, resultCode, data)

    override fun onProductPurchased() = presenter.onProductPurchased()

    override fun onSubscriptionUpdated() = presenter.onSubscriptionUpdated()

    /**
     * One full-size TextView page per title; the holder is an anonymous subclass because it needs
     * no fields.
     */
    private class SlidesAdapter(private val titles: List<String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val page = TextView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            return object : RecyclerView.ViewHolder(page) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = titles[position]
        }

        override fun getItemCount(): Int = titles.size
    }

    companion object {
        const val EXTRA_ALLOW_FREE_PLAN = "allowFreePlan"
        const val PRODUCT_MONTHLY = "premium_monthly"
        const val PRODUCT_YEARLY = "premium_yearly"
        /**
         * Slide values that count as team plans.
         */
        private val TEAM_PLANS = setOf(2, 3)
    }
}
