/*
 * Fragment that shows a premium user what was suspended after a team trial expired: team members,
 * shared groups and highlighted explanations. A Moxy presenter built from the navigation argument
 * drives the screen. It calls this view's methods to fill lists, toggle progress, error and
 * subtitle views, open the browser or email, show dialogs and finish the activity. Button clicks
 * and system back go only to the presenter. Most presenter callbacks are wrapped in
 * launchWhenStarted, so they run only while the lifecycle is at least STARTED. The adapters are
 * created in initViews, which must run before any list update.
 */
package com.server.auditor.ssh.client.navigation

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.pnikosis.materialishprogress.ProgressWheel
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppStorage
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.fragments.hostngroups.SharedGroup
import com.server.auditor.ssh.client.fragments.hostngroups.SpaceItemDecoration
import com.server.auditor.ssh.client.icons.drawables.CheckIconFactory
import com.server.auditor.ssh.client.icons.drawables.UpAndOutIconFactory
import com.server.auditor.ssh.client.navigation.notifications.newcrypto.SpanUtils
import com.server.auditor.ssh.client.presenters.teamtrial.PremiumTeamTrialExpiredPresenter
import com.server.auditor.ssh.client.sftp.adapters.BaseAdapter
import com.server.auditor.ssh.client.ui.viewholders.BaseViewHolder
import com.server.auditor.ssh.client.subscription.PremiumTeamTrialExpiredView
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import java.text.MessageFormat
import java.util.ArrayList
import java.util.Locale

class TeamTrialForPremiumExpiredFragment :
    MvpAppCompatFragment(R.layout.team_trial_for_premium_expired_plan_fragment),
    PremiumTeamTrialExpiredView {

    /**
     * The teamTrialData argument is read once, when moxyPresenter first builds the presenter.
     */
    private val args: TeamTrialForPremiumExpiredFragmentArgs by navArgs()
    private val presenter by moxyPresenter { PremiumTeamTrialExpiredPresenter(args.teamTrialData) }
    /**
     * The adapters are lateinit and assigned in initViews. A list update that arrives earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var membersAdapter: MembersAdapter
    private lateinit var groupsAdapter: GroupsAdapter
    private lateinit var onBackPressedCallback: OnBackPressedCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // System back does not pop this screen. It is routed to the presenter instead, which
        // closes it. The callback is bound to this fragment's lifecycle.
        onBackPressedCallback = requireActivity().onBackPressedDispatcher.addCallback(this) {
            presenter.onBackPressed()
        }
        onBackPressedCallback.isEnabled = true
    }

    /**
     * Sets the default layout. The no-members subtitle and the get-more-time button are hidden and
     * account management is shown. showNoMembersNoSharedGroups reverses these choices.
     */
    override fun initViews() {
        requireView().findViewById<AppCompatTextView>(R.id.no_members_no_shared_groups_subtitle).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.account_management_button).visibility = View.VISIBLE
        requireView().findViewById<MaterialButton>(R.id.get_more_time_button).visibility = View.GONE
        val spacing = resources.getDimensionPixelSize(R.dimen.team_entities_vertical_spacing)
        groupsAdapter = GroupsAdapter()
        membersAdapter = MembersAdapter()
        // Both lists use a vertical LinearLayoutManager and the same SpaceItemDecoration, built
        // from the team_entities_vertical_spacing dimension.
        requireView().findViewById<RecyclerView>(R.id.shared_groups_list).apply {
            addItemDecoration(SpaceItemDecoration(0, spacing))
            layoutManager = LinearLayoutManager(requireContext())
            adapter = groupsAdapter
        }
        requireView().findViewById<RecyclerView>(R.id.team_members_list).apply {
            layoutManager = LinearLayoutManager(requireContext())
            addItemDecoration(SpaceItemDecoration(0, spacing))
            adapter = membersAdapter
        }
    }

    /**
     * Each click is only forwarded. The account management button calls onSupportClicked and the
     * get-more-time button calls onInviteClicked, whatever their ids suggest.
     */
    override fun setClickListeners() {
        requireView().findViewById<MaterialButton>(R.id.account_management_button).setOnClickListener {
            presenter.onSupportClicked()
        }
        requireView().findViewById<MaterialButton>(R.id.get_more_time_button).setOnClickListener {
            presenter.onInviteClicked()
        }
        requireView().findViewById<MaterialButton>(R.id.stay_premium_button).setOnClickListener {
            presenter.onContinueClicked()
        }
        requireView().findViewById<MaterialButton>(R.id.decide_later_button).setOnClickListener {
            presenter.onDecideLaterButtonPressed()
        }
    }

    /**
     * The URL comes from the billing_address_with_email format, filled with a fixed account base
     * address and the username. The same format is rebuilt in showCouldNotOpenBrowser.
     */
    override fun openAccountInBrowser(username: String) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            val url = getString(
                R.string.billing_address_with_email,
                "https://account.vendor.example/",
                username
            )
            data = Uri.parse(url)
        }
        // The browser handler is checked before starting, so a missing browser never throws. The
        // presenter chooses the fallback.
        if (intent.resolveActivity(requireActivity().packageManager) != null) {
            requireActivity().startActivity(intent)
        } else {
            presenter.onBrowserNotFound()
        }
    }

    /**
     * Composes a support email with the user's name in the body. If no app can send it, the
     * presenter has the no-email-client dialog shown.
     */
    override fun sendSupportEmail() {
        val to = getString(R.string.team_trial_expired_support_email)
        val subject = getString(R.string.team_trial_expired_email_subject)
        // When no API key is stored, the username falls back to an empty string, so the body is
        // still built.
        val apiKey = AppStorage.getInstance().apiKey
        val body = getString(R.string.team_trial_expired_get_more_time_email_body, apiKey?.username ?: "")
        // ACTION_SENDTO with a mailto data URI limits the chooser to email apps. The recipient,
        // subject and body go in as extras.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse(getString(R.string.helpdesk_mailto_prefix))
            putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }

        // Unlike openAccountInBrowser, this path does not check for a handler first. It relies on
        // startActivity throwing ActivityNotFoundException.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            presenter.onNoEmailClientFound()
        }
    }

    /**
     * Builds three styled texts from application-context strings. In the members and groups
     * subtitles, the 'suspended' phrase is made bold and red. In the expired subtitle, the 'trial
     * has expired' and 'switch' phrases are made bold. Each applySpan call gets a new span
     * instance. This method runs directly, without launchWhenStarted.
     */
    override fun showHighlightedSubtitles() {
        val context = TermiusApplication.getAppContext()
        val teamMembersTextSpannable = SpannableStringBuilder(
            context.getString(
                R.string.team_trial_accounts_have_been_suspended
            )
        )
        val sharedGroupsTextSpannable = SpannableStringBuilder(
            context.getString(
                R.string.team_trial_following_data_have_been_suspended
            )
        )
        val highlightedText = SpannableStringBuilder(
            context.getString(
                R.string.team_trial_expired_subtitle
            )
        )
        val suspendedText = context.getString(R.string.team_trial_highlight_suspended)
        val expiredText = context.getString(R.string.team_trial_highlight_your_free_trial_has_expired)
        val switchToTeamsText = context.getString(R.string.team_trial_highlight_switch_to_termius_for_teams)
        SpanUtils.applySpan(teamMembersTextSpannable, suspendedText, StyleSpan(Typeface.BOLD))
        SpanUtils.applySpan(teamMembersTextSpannable, suspendedText, ForegroundColorSpan(Color.RED))
        SpanUtils.applySpan(sharedGroupsTextSpannable, suspendedText, StyleSpan(Typeface.BOLD))
        SpanUtils.applySpan(sharedGroupsTextSpannable, suspendedText, ForegroundColorSpan(Color.RED))
        SpanUtils.applySpan(highlightedText, expiredText, StyleSpan(Typeface.BOLD))
        SpanUtils.applySpan(highlightedText, switchToTeamsText, StyleSpan(Typeface.BOLD))
        requireView().findViewById<AppCompatTextView>(R.id.shared_groups_subtitle).text =
            sharedGroupsTextSpannable
        requireView().findViewById<AppCompatTextView>(R.id.team_members_subtitle).text =
            teamMembersTextSpannable
        requireView().findViewById<AppCompatTextView>(R.id.team_members_expired_subtitle).text =
            highlightedText
    }

    override fun showNoEmailClientDialog() {
        val clipboardLabel = getString(R.string.helpdesk_clipboard_label)
        val supportEmail = getString(R.string.team_trial_expired_support_email)
        // The dialog is not cancelable, so back and outside taps do nothing. Only its two buttons
        // close it.
        MaterialAlertDialogBuilder(requireContext(), R.style.ChoosePlanAlertDialogTheme)
            .setTitle(R.string.helpdesk_no_email_client_found_dialog_title)
            .setIcon(R.drawable.ic_warning_grey600_36dp)
            .setMessage(R.string.team_trial_expired_no_email_client_found_dialog_message)
            .setCancelable(false)
            .setPositiveButton(R.string.helpdesk_no_email_client_found_copy_button_title) { dialog: DialogInterface, _: Int ->
                presenter.copySupportEmailToClipboard(clipboardLabel, supportEmail)
                dialog.cancel()
                dialog.dismiss()
            }
            .setNegativeButton(R.string.close, DismissClickListener)
            .show()
    }

    /**
     * Uses a plain AlertDialog from the activity, not the Material builder. The button colors are
     * applied afterwards by ButtonColorListener.
     */
    override fun showStayOnPremiumDialog() {
        val context = TermiusApplication.getAppContext()
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.stay_on_premium_dialog_title)
        builder.setMessage(R.string.stay_on_premium_dialog_message)
        builder.setPositiveButton(
            resources.getText(R.string.stay_on_premium_dialog_ok_button)
        ) { _: DialogInterface?, _: Int -> presenter.onHelpClicked() }
        builder.setNegativeButton(
            resources.getText(R.string.cancel).toString().uppercase(Locale.ENGLISH),
            NegativeButtonListener
        )
        val alertDialog = builder.create()
        // The listener is attached after create() and before show(), so it runs on the first show.
        alertDialog.setOnShowListener(
            ButtonColorListener(
                alertDialog,
                context
            )
        )
        alertDialog.show()
    }

    /**
     * Finishing is deferred until the fragment is started, so a call made while stopped waits
     * rather than running at once.
     */
    override fun closeExpiredTeamTrialScreen() {
        lifecycleScope.launchWhenStarted { requireActivity().finish() }
    }

    override fun showCouldNotOpenBrowser(username: String) {
        val url = getString(
            R.string.billing_address_with_email,
            "https://account.vendor.example/",
            username
        )
        // Shows the same account URL as the message, so the user can see the address that could
        // not be opened. OK only closes the dialog.
        MaterialAlertDialogBuilder(requireContext(), R.style.ChoosePlanAlertDialogTheme)
            .setTitle(R.string.message_could_not_open_browser)
            .setMessage(url)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * replaceAll does not notify the adapter itself, so notifyDataSetChanged must follow it here.
     */
    override fun updateGroupsList(list: List<SharedGroup>) {
        lifecycleScope.launchWhenStarted {
            groupsAdapter.replaceAll(list)
            groupsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * The members adapter exposes its backing list, so it is refilled directly and then notified
     * in full.
     */
    override fun updateMembersList(list: List<TeamMember>) {
        lifecycleScope.launchWhenStarted {
            membersAdapter.members.clear()
            membersAdapter.members.addAll(list)
            membersAdapter.notifyDataSetChanged()
        }
    }

    override fun hideGroupsSubtitle() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<AppCompatTextView>(R.id.shared_groups_subtitle).visibility = View.GONE }
    }

    override fun hideMembersSubtitle() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<AppCompatTextView>(R.id.team_members_subtitle).visibility = View.GONE }
    }

    override fun showGroupProgress() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<ProgressWheel>(R.id.shared_groups_fetching_progress).visibility = View.VISIBLE }
    }

    override fun hideGroupProgress() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<ProgressWheel>(R.id.shared_groups_fetching_progress).visibility = View.GONE }
    }

    override fun showGroupError() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<AppCompatTextView>(R.id.shared_groups_error).visibility = View.VISIBLE }
    }

    /**
     * Network failure hides the spinner, sets the error text to the unreachable-network message
     * and then shows the error view. showGroupError only reveals the view with its current text.
     */
    override fun showGroupsNetworkError() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<ProgressWheel>(R.id.shared_groups_fetching_progress).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.shared_groups_error).text = requireActivity().getString(R.string.network_is_unreachable)
            requireView().findViewById<AppCompatTextView>(R.id.shared_groups_error).visibility = View.VISIBLE
        }
    }

    override fun showMembersProgress() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<ProgressWheel>(R.id.team_members_fetching_progress).visibility = View.VISIBLE }
    }

    override fun hideMembersList() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<RecyclerView>(R.id.team_members_list).visibility = View.GONE }
    }

    override fun hideGroupsList() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<RecyclerView>(R.id.shared_groups_list).visibility = View.GONE }
    }

    override fun hideMembersProgress() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<ProgressWheel>(R.id.team_members_fetching_progress).visibility = View.GONE }
    }

    /**
     * Same sequence as showGroupsNetworkError, applied to the members section.
     */
    override fun showMembersNetworkError() {
        lifecycleScope.launchWhenStarted {
            requireView().findViewById<ProgressWheel>(R.id.team_members_fetching_progress).visibility = View.GONE
            requireView().findViewById<AppCompatTextView>(R.id.team_members_error).text = requireActivity().getString(R.string.network_is_unreachable)
            requireView().findViewById<AppCompatTextView>(R.id.team_members_error).visibility = View.VISIBLE
        }
    }

    override fun showMembersError() {
        lifecycleScope.launchWhenStarted { requireView().findViewById<AppCompatTextView>(R.id.team_members_error).visibility = View.VISIBLE }
    }

    /**
     * Runs immediately, without launchWhenStarted, so the view must exist when it is called. It
     * swaps the title, hides every subtitle, both lists and account management, and shows
     * get-more-time.
     */
    override fun showNoMembersNoSharedGroups() {
        requireView().findViewById<AppCompatTextView>(R.id.thank_you_for_trying_team).text =
            getString(R.string.team_trial_no_members_no_shared_groups_title)
        requireView().findViewById<AppCompatTextView>(R.id.shared_groups_subtitle).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.team_members_subtitle).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.team_members_expired_subtitle).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.shared_groups_list).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.team_members_list).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.account_management_button).visibility = View.GONE
        requireView().findViewById<MaterialButton>(R.id.get_more_time_button).visibility = View.VISIBLE
    }

    /**
     * Finishes the activity once started, exactly as closeExpiredTeamTrialScreen does.
     */
    override fun showAccountScreen() {
        lifecycleScope.launchWhenStarted { requireActivity().finish() }
    }

    /**
     * Shows one email per member. Its public members list is the backing store, and callers must
     * notify after changing it.
     */
    private class MembersAdapter : RecyclerView.Adapter<MemberViewHolder>() {
        val members = ArrayList<TeamMember>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.team_trial_expired_member_item_layout, parent, false)
            return MemberViewHolder(view)
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            val model = members[position]
            holder.itemView.findViewById<AppCompatTextView>(R.id.member_email).text = model.email
        }

        override fun getItemCount(): Int = members.size
    }

    /**
     * Adapter for shared groups with stable ids. isPositionSelected comes from BaseAdapter.
     */
    private class GroupsAdapter(
        private val containerList: ArrayList<SharedGroup> = ArrayList()
    ) : BaseAdapter<BaseViewHolder<*>>() {

        init {
            setHasStableIds(true)
        }

        // Stable id derived from the group's database id
        private fun getGroupStableId(model: GroupDBModel): Long =
            ("group" + model.idInDatabase).hashCode().toLong()

        override fun getItemCount(): Int = containerList.size

        /**
         * Each item supplies its own view type, but onCreateViewHolder inflates the same group
         * layout for every type.
         */
        override fun getItemViewType(position: Int): Int = containerList[position].viewType

        /**
         * The id is the 32-bit String hash of "group" followed by the database id, widened to
         * Long. For example, id 5 gives "group5".hashCode(), so ids stay within the Int range.
         */
        override fun getItemId(position: Int): Long = getGroupStableId(containerList[position].model)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.team_trial_shared_group_item_layout, parent, false)
            return GroupViewHolder(view)
        }

        override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
            val item = containerList[position]
            // Only GroupViewHolder is accepted. Any other holder type throws
            // IllegalArgumentException.
            if (holder is GroupViewHolder) {
                holder.bind(item, isPositionSelected(position))
            } else {
                throw IllegalArgumentException(
                    "Incorrect usage of this adapter class."
                )
            }
        }

        /**
         * Replaces the contents in place and sends no change notification. The caller must call
         * notifyDataSetChanged.
         */
        fun replaceAll(groups: List<SharedGroup>) {
            containerList.clear()
            containerList.addAll(groups)
        }

        class GroupViewHolder(itemView: View) : BaseViewHolder<SharedGroup>(itemView) {

            /**
             * Sets the title, picks the check icon for shared groups or the up-and-out icon
             * otherwise, and formats the host count into the footer. isSelected is not used here.
             */
            override fun bind(item: SharedGroup, isSelected: Boolean) {
                with(itemView) {
                    val context = itemView.context
                    val model = item.model
                    findViewById<AppCompatTextView>(R.id.header_text).text = model.title
                    if (item.model.isShared) {
                        findViewById<AppCompatImageView>(
                            R.id.swivel_check
                        ).setImageDrawable(CheckIconFactory.createCheckBitmapDrawable(context))
                    } else {
                        findViewById<AppCompatImageView>(
                            R.id.swivel_check
                        ).setImageDrawable(UpAndOutIconFactory.createUpAndOutBitmapDrawable(context))
                    }
                    val pattern: String =
                        context.resources.getString(
                            R.string.hosts_plurals
                        )
                    // MessageFormat puts the count at argument {0} and formats it with the default
                    // locale. For example, 1234 becomes "1,234" in an English locale.
                    val hostsText = MessageFormat.format(pattern, model.countAllNestedHosts)
                    findViewById<AppCompatTextView>(R.id.footer_text).text = hostsText
                }
            }

        }
    }

}
