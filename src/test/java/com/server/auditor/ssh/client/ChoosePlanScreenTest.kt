/*
 * Drives the plan picker through the real launcher in Robolectric. It checks the slides, header,
 * prices, purchase and downgrade dialogs, restore mode, back handling and the team slide. Each
 * test gets a fresh test API server that is stopped afterwards. A purchase counts as paid only
 * once BillingHelper marks the product owned.
 */
package com.server.auditor.ssh.client

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.billing.BillingHelper
import com.server.auditor.ssh.client.data.DecideLaterRepository
import com.server.auditor.ssh.client.subscription.ChoosePlanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class ChoosePlanScreenTest {

    private lateinit var server: ApiServer

    @Before
    fun startServer() {
        server = startApiServer()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Values stored under expired_screen_type that mark a team trial owner, with and without
     * members and shared groups.
     */
    private val owner = "TRIAL_TEAM_OWNER"
    private val ownerWithoutMembers = "TRIAL_TEAM_OWNER_WITHOUT_MEMBERS_AND_SHARED_GROUPS"

    /** Opens the plan picker from the launcher: a free plan is offered once the team trial has ended. */
    private fun open(freePlan: Boolean, expiredType: String? = null, userType: String? = null): ChoosePlanActivity {
        storeAccount()
        // Putting null removes the key, so an open without a type clears whatever an earlier open
        // in the same test stored.
        sensitive().edit().putString("expired_screen_type", expiredType).putString("user_type", userType).commit()
        val now = System.currentTimeMillis()
        // An end time a minute ago means the team trial has ended and the free plan is offered. A
        // value of 0 means no trial is stored.
        storeTeamTrialEnd(if (freePlan) now - 60_000 else 0)
        // A decide-later time thirty seconds ago is within the one-day window, so the launcher
        // goes to the plan picker instead of the team-trial-expired screen.
        insensitive().edit().putLong(DecideLaterRepository.DECIDE_LATER_TIME, now - 30_000).commit()
        val (activity, _) = startNext(launchApp(), ChoosePlanActivity::class.java)
        return activity
    }

    /**
     * Reads every slide's text by creating a holder of view type 0 for each position and binding
     * it, assuming each item view is a TextView.
     */
    private fun slides(activity: Activity): List<String> {
        val pager = activity.findViewById<ViewPager2>(R.id.plans_pager)
        @Suppress("UNCHECKED_CAST")
        val adapter = pager.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        return (0 until adapter.itemCount).map { position ->
            val holder = adapter.createViewHolder(pager, 0)
            adapter.bindViewHolder(holder, position)
            (holder.itemView as TextView).text.toString()
        }
    }

    private fun titles(vararg plans: Int): List<String> {
        val all = org.robolectric.RuntimeEnvironment.getApplication().resources.getStringArray(R.array.choose_plan_slide_titles)
        return plans.map { all[it] }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) {
        findViewById<View>(id).performClick()
        waitUntil { true }
    }

    /**
     * Only the most recent dialog is read, so after one is answered the next title belongs to the
     * dialog it led to.
     */
    private fun dialogTitle(): String = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    private fun answerDialog(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        waitUntil { true }
    }

    private fun assertFinished(activity: Activity, resultCode: Int) {
        waitUntil { activity.isFinishing }
        assertEquals(resultCode, shadowOf(activity).resultCode)
    }

    @Test
    fun slidesFollowFreePlanAndExpiredType() {
        // Without a team owner type, the free plan adds slide 0 in front of slides 1 and 2. Either
        // owner type shows slides 3 to 5, whether or not the free plan is offered.
        assertEquals(titles(0, 1, 2), slides(open(freePlan = true)))
        assertEquals(titles(1, 2), slides(open(freePlan = false)))
        assertEquals(titles(3, 4, 5), slides(open(freePlan = true, expiredType = owner)))
        assertEquals(titles(3, 4, 5), slides(open(freePlan = false, expiredType = ownerWithoutMembers)))
    }

    @Test
    fun headerTitleFollowsFreePlanExpiredTypeAndUserType() {
        assertEquals("Choose a plan to continue", open(freePlan = false, expiredType = owner).text(R.id.header_title))
        assertEquals("Your free trial has expired. Choose a plan", open(freePlan = true, expiredType = owner).text(R.id.header_title))
        // The student and teacher headers are picked by user type alone, since no expired type is
        // stored for them.
        assertTrue(open(freePlan = true, userType = "GitHub student expired").text(R.id.header_title).contains("student"))
        assertTrue(open(freePlan = true, userType = "GitHub teacher expired").text(R.id.header_title).contains("teacher"))
    }

    @Test
    fun pricesShow() {
        val activity = open(freePlan = false)
        // The currency symbol comes first, then the monthly, yearly, yearly-per-month, discount
        // and trial prices. The discount of 59.88 is twelve times 4.99.
        assertEquals(
            listOf("$", "9.99", "4.99", "59.88", "83.88"),
            listOf(R.id.monthly_price, R.id.yearly_price, R.id.yearly_monthly_price, R.id.discount_price, R.id.trial_price).map { activity.text(it) }
        )
    }

    @Test
    fun teamOwnerMonthlyConfirmsThenDowngradesThenBuysUnpaidAndStays() {
        // A team owner with members is asked twice: first to confirm the plan, then to leave the
        // team plan. The monthly product is not owned, so the purchase stays unpaid and the picker
        // stays open.
        val activity = open(freePlan = true, expiredType = owner)
        activity.click(R.id.monthly_button)
        assertEquals("Are you sure?", dialogTitle())
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Leave the team plan?", dialogTitle())
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun teamOwnerBasicConfirmedDowngradeFinishesWithSuccess() {
        val activity = open(freePlan = true, expiredType = owner)
        activity.click(R.id.basic_button)
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Leave the team plan?", dialogTitle())
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        // Downgrading to the free plan finishes with success and sends one subscription refresh
        // signed with the stored account's API key.
        assertFinished(activity, Activity.RESULT_OK)
        waitUntil { server.received().isNotEmpty() }
        assertEquals("/subscription/refresh", server.received().single().path())
        assertEquals("ApiKey alice:secret-key", server.received().single().authorization())
    }

    @Test
    fun ownerWithoutMembersYearlyGoesStraightToDowngradeAndOkBuysOwnedPlan() {
        // The yearly product is marked owned before opening, so the purchase succeeds once the
        // downgrade is confirmed. An owner without members skips the first confirmation.
        BillingHelper.markOwned(org.robolectric.RuntimeEnvironment.getApplication(), ChoosePlanActivity.PRODUCT_YEARLY)
        val activity = open(freePlan = true, expiredType = ownerWithoutMembers)
        activity.click(R.id.yearly_button)
        assertEquals("Leave the team plan?", dialogTitle())
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertFinished(activity, Activity.RESULT_OK)
    }

    @Test
    fun cancelledDowngradeLeavesTheScreenOpen() {
        val activity = open(freePlan = true, expiredType = ownerWithoutMembers)
        activity.click(R.id.basic_button)
        answerDialog(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun nonTeamBasicFinishesWithFailure() {
        val activity = open(freePlan = true)
        activity.click(R.id.basic_button)
        // Without a team owner type, the free plan is taken with no dialog and the result is
        // RESULT_CANCELED.
        assertFinished(activity, Activity.RESULT_CANCELED)
    }

    @Test
    fun unpaidPurchaseLeavesTheScreenOpenAndOwnedOneFinishesWithSuccess() {
        val activity = open(freePlan = true)
        activity.click(R.id.monthly_button)
        assertFalse(activity.isFinishing)
        // Marking the product owned turns the same press into a paid purchase.
        BillingHelper.markOwned(activity, ChoosePlanActivity.PRODUCT_MONTHLY)
        activity.click(R.id.monthly_button)
        assertFinished(activity, Activity.RESULT_OK)
    }

    @Test
    fun restoreSwapsThePurchaseButtonAndRestoresOwnedPlan() {
        val activity = open(freePlan = true)
        activity.click(R.id.restore_button)
        // Restore mode relabels the purchase button. A restore with nothing owned keeps the picker
        // open, and once the yearly product is owned the monthly button restores it.
        assertEquals("Restore purchase", activity.text(R.id.monthly_button))
        activity.click(R.id.monthly_button)
        assertFalse(activity.isFinishing)
        BillingHelper.markOwned(activity, ChoosePlanActivity.PRODUCT_YEARLY)
        activity.click(R.id.monthly_button)
        assertFinished(activity, Activity.RESULT_OK)
    }

    @Test
    fun backStepsBackAPageThenGoesToSecondPageWithFreePlanElseFinishesWithFailure() {
        val withFreePlan = open(freePlan = true)
        withFreePlan.onBackPressedDispatcher.onBackPressed()
        waitUntil { true }
        // With the free plan, back from the opening page moves the pager to page 1 and keeps the
        // picker open.
        assertEquals(1, withFreePlan.findViewById<ViewPager2>(R.id.plans_pager).currentItem)
        assertFalse(withFreePlan.isFinishing)

        val withoutFreePlan = open(freePlan = false)
        val pager = withoutFreePlan.findViewById<ViewPager2>(R.id.plans_pager)
        pager.setCurrentItem(1, false)
        withoutFreePlan.onBackPressedDispatcher.onBackPressed()
        waitUntil { true }
        assertEquals(0, pager.currentItem)
        assertFalse(withoutFreePlan.isFinishing)
        // Without the free plan, back on page 0 has no page to return to, so the picker finishes
        // with a cancelled result.
        withoutFreePlan.onBackPressedDispatcher.onBackPressed()
        assertFinished(withoutFreePlan, Activity.RESULT_CANCELED)
    }

    @Test
    fun clearingExpiredScreenTypeFinishesWithSuccess() {
        val activity = open(freePlan = true, expiredType = owner)
        // Removing the stored expired type while the picker is open ends it with success.
        sensitive().edit().remove("expired_screen_type").commit()
        assertFinished(activity, Activity.RESULT_OK)
    }

    @Test
    fun teamSlideLoadsMembersAndGroups() {
        addMember("bob@example.com")
        // The group name is stored inside quotes and expected on screen without them.
        addGroup("\"Production\"", shared = true)
        val activity = open(freePlan = true, expiredType = owner)
        waitUntil { activity.text(R.id.team_members_text).isNotEmpty() && activity.text(R.id.shared_groups_text).isNotEmpty() }
        assertEquals("bob@example.com", activity.text(R.id.team_members_text))
        assertEquals("Production", activity.text(R.id.shared_groups_text))
    }

    @Test
    fun teamSlideShowsLoadErrors() {
        val db = AppComponents.provideSharedDatabase().writableDatabase
        // Dropping both tables makes both team loads fail, so each section shows its error view.
        db.execSQL("DROP TABLE team_members")
        db.execSQL("DROP TABLE groups")
        val activity = open(freePlan = true, expiredType = owner)
        waitUntil { activity.findViewById<View>(R.id.shared_groups_error).visibility == View.VISIBLE }
        waitUntil { activity.findViewById<View>(R.id.team_members_error).visibility == View.VISIBLE }
        assertEquals("Network is unreachable", activity.text(R.id.team_members_error))
    }

    @Test
    fun lastSlideTracksThePromoOnce() {
        val activity = open(freePlan = true)
        val pager = activity.findViewById<ViewPager2>(R.id.plans_pager)
        pager.currentItem = 2
        pager.currentItem = 1
        pager.currentItem = 2
        // Reaching the last slide twice logs the promo analytics event only once.
        assertEquals(1, ShadowLog.getLogsForTag("AnalyticsTracker").count { it.msg == "Promo Shown" })
    }
}
