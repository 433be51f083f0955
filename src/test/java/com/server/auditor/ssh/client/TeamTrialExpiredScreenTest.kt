/*
 * Tests ExpiredSubscriptionActivity under Robolectric after a team trial that ended a minute ago.
 * Each test seeds the account, any team_members and groups rows, and any keys before launching. It
 * then either waits in launchScreen for both fetching progress views to be gone, or, in
 * launchWithoutTeamData, walks through the FetchingAccountActivity the screen starts for result.
 * Assertions cover the member and group lists, load errors, the intents and dialogs behind each
 * button, and what the decide-later path stores.
 */
package com.server.auditor.ssh.client

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.data.DecideLaterRepository
import com.server.auditor.ssh.client.encryption.CipherKeyFactory
import com.server.auditor.ssh.client.subscription.ExpiredSubscriptionActivity
import com.server.auditor.ssh.client.subscription.FetchingAccountActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import androidx.appcompat.app.AlertDialog as MaterialDialog

@RunWith(RobolectricTestRunner::class)
class TeamTrialExpiredScreenTest {

    /**
     * Fetched again on each access from the database the app itself uses.
     */
    private val db get() = AppComponents.provideSharedDatabase().writableDatabase

    /**
     * Runs before each test, so every screen sees a logged-in account whose team trial ended 60
     * 000 ms earlier.
     */
    @Before
    fun expiredTeamTrial() {
        storeAccount()
        storeTeamTrialEnd(System.currentTimeMillis() - 60_000)
    }

    private fun View.find(id: Int): View = findViewById(id)

    private fun View.text(id: Int) = (findViewById<TextView>(id)).text.toString()

    private fun launchScreen(): Pair<ExpiredSubscriptionActivity, View> {
        val activity = launchApp()
        lateinit var view: View
        // The container is looked up again each round. The wait ends only when both the members
        // and groups progress views are gone, that is, once both loads have ended, whether they
        // succeeded or failed.
        waitUntil {
            view = activity.findViewById(R.id.expired_screen_container)
            view.find(R.id.team_members_fetching_progress).visibility == View.GONE &&
                view.find(R.id.shared_groups_fetching_progress).visibility == View.GONE
        }
        return activity to view
    }

    private fun launchWithoutTeamData(): Pair<ExpiredSubscriptionActivity, View> {
        // With trialExpired set, the screen starts FetchingAccountActivity for result, which
        // startNext checks. Pressing back there and handing back its result code with no data lets
        // the screen go on without team data.
        val activity = launchApp(trialExpired = true)
        val (fetching, requestCode) = startNext(activity, FetchingAccountActivity::class.java)
        fetching.onBackPressedDispatcher.onBackPressed()
        shadowOf(activity).receiveResult(fetching.intent, shadowOf(fetching).resultCode, null)
        // The wait ends once the get more time button exists in the layout.
        waitUntil { activity.findViewById<View>(R.id.get_more_time_button) != null }
        assertEquals(5384, requestCode)
        return activity to activity.findViewById(R.id.expired_screen_container)
    }

    private fun rows(view: View, listId: Int): List<View> {
        // Only the children the list has laid out are returned, not the adapter's full count,
        // which is enough for the few rows these tests add.
        val list = view.findViewById<RecyclerView>(listId)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun encrypted(text: String, key: ByteArray): String {
        // A fixed 16-byte IV is placed before the ciphertext, and the whole is Base64-encoded
        // without line breaks. The stored value is therefore the IV followed by the AES-CBC
        // output.
        val iv = ByteArray(16) { it.toByte() }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Reads the top-left pixel of the row's icon. The cast fails if the icon is not a bitmap
     * drawable.
     */
    private fun iconColor(row: View): Int =
        (row.findViewById<android.widget.ImageView>(R.id.swivel_check).drawable as BitmapDrawable).bitmap.getPixel(0, 0)

    @Test
    fun showsMembersAndEncryptedGroupsWithNestedHostCountsAndIcons() {
        // This 32-byte key, stored Base64-encoded with encryption enabled, is the key the screen
        // decrypts group titles with. Each title is encrypted as a quoted JSON string.
        val key = ByteArray(32) { (it * 7).toByte() }
        sensitive().edit().putBoolean("encryption_enabled", true)
            .putString(CipherKeyFactory.ENCRYPTION_KEY, Base64.encodeToString(key, Base64.NO_WRAP)).commit()
        addMember("bob@example.com")
        addMember("carol@example.com")
        // Production holds 1 host, its child Web holds 2 and Web's child Deep holds 1, so
        // Production's footer counts 1 + 2 + 1 = 4 hosts. The expected rows are only the top-level
        // groups, and Personal has no hosts.
        val production = addGroup(encrypted("\"Production\"", key), shared = true, hosts = 1)
        val web = addGroup(encrypted("\"Web\"", key), shared = false, parent = production, hosts = 2)
        addGroup(encrypted("\"Deep\"", key), shared = false, parent = web, hosts = 1)
        addGroup(encrypted("\"Personal\"", key), shared = false)

        val (_, view) = launchScreen()

        assertEquals(listOf("bob@example.com", "carol@example.com"), rows(view, R.id.team_members_list).map { it.text(R.id.member_email) })
        val groups = rows(view, R.id.shared_groups_list)
        assertEquals(listOf("Production", "Personal"), groups.map { it.text(R.id.header_text) })
        assertEquals(listOf("4 hosts", "no hosts"), groups.map { it.text(R.id.footer_text) })
        // Production is shared and Personal is not, and their icons must differ in colour.
        assertTrue(iconColor(groups[0]) != iconColor(groups[1]))
        assertTrue(view.text(R.id.team_members_subtitle).contains("suspended"))
    }

    @Test
    fun emptySectionsHideTheirListAndSubtitle() {
        val (_, view) = launchScreen()
        for (id in listOf(R.id.team_members_list, R.id.team_members_subtitle, R.id.shared_groups_list, R.id.shared_groups_subtitle)) {
            // With nothing seeded, both lists and subtitles are gone, and an empty member list is
            // not shown as an error.
            assertEquals(View.GONE, view.find(id).visibility)
        }
        assertEquals(View.GONE, view.find(R.id.team_members_error).visibility)
    }

    @Test
    fun failedLoadsShowTheirErrors() {
        // A title that is not quoted JSON makes the groups load fail, and dropping team_members
        // makes the members load fail, so both errors show.
        addGroup("not json", shared = true)
        db.execSQL("DROP TABLE team_members")
        val (_, view) = launchScreen()
        assertEquals(View.VISIBLE, view.find(R.id.team_members_error).visibility)
        assertEquals(View.VISIBLE, view.find(R.id.shared_groups_error).visibility)
    }

    @Test
    fun accountButtonOpensAccountPageForStoredUsername() {
        val url = "https://account.vendor.example/login?username=alice"
        val resolved = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        // Registering a handler for exactly this VIEW intent lets the app find a browser. The URL
        // carries the username stored before each test.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)), resolved)
        val (activity, view) = launchScreen()
        view.find(R.id.account_management_button).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(url, started.dataString)
    }

    @Test
    fun accountButtonWithoutBrowserShowsTheUrl() {
        // With no handler registered, the screen shows the URL in a dialog instead.
        val (_, view) = launchScreen()
        view.find(R.id.account_management_button).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        // The dialog is the appcompat AlertDialog, imported here as MaterialDialog.
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals("https://account.vendor.example/login?username=alice", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun getMoreTimeSendsSupportEmail() {
        val (activity, view) = launchWithoutTeamData()
        view.find(R.id.get_more_time_button).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, started.action)
        // The support address is the only recipient, and the body contains the stored username.
        assertEquals("support@vendor.example", started.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertTrue(started.getStringExtra(Intent.EXTRA_TEXT)!!.contains("alice"))
    }

    @Test
    fun getMoreTimeWithoutMailAppOffersToCopyTheSupportAddress() {
        val (_, view) = launchWithoutTeamData()
        // checkActivities(true) makes starting an activity with no handler throw, which sends the
        // screen to its copy-address dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        view.find(R.id.get_more_time_button).performClick()
        waitUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is polled until something has been copied.
        waitUntil { clipboard.primaryClip != null }
        assertEquals("support@vendor.example", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun stayPremiumConfirmsWithBlueButtonsAndOkLeaves() {
        val (activity, view) = launchScreen()
        view.find(R.id.stay_premium_button).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Both dialog buttons must use palette_blue, and the positive button must close the
        // screen.
        val blue = ContextCompat.getColor(activity, R.color.palette_blue)
        assertEquals(blue, dialog.getButton(AlertDialog.BUTTON_POSITIVE).currentTextColor)
        assertEquals(blue, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).currentTextColor)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
    }

    @Test
    fun decideLaterStoresTheTimeAndCloses() {
        val (activity, view) = launchScreen()
        val before = System.currentTimeMillis()
        view.find(R.id.decide_later_button).performClick()
        waitUntil { activity.isFinishing }
        val stored = insensitive().getLong(DecideLaterRepository.DECIDE_LATER_TIME, 0)
        // The stored time must fall between the moment before the click and the moment after the
        // close.
        assertTrue(stored in before..System.currentTimeMillis())
    }

    @Test
    fun backClosesTheScreenWithoutDecidingLater() {
        val (activity, _) = launchScreen()
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { activity.isFinishing }
        // Back closes the screen but must leave no decide-later time stored.
        assertFalse(insensitive().contains(DecideLaterRepository.DECIDE_LATER_TIME))
    }

    @Test
    fun teamTrialDataShowsTheNoMembersNoGroupsState() {
        // Even with a member row stored, this route shows the no members, no shared groups title,
        // hides the members list and account button, and shows get more time.
        addMember("bob@example.com")
        val (_, view) = launchWithoutTeamData()
        assertEquals(activityString(R.string.team_trial_no_members_no_shared_groups_title), view.text(R.id.thank_you_for_trying_team))
        assertEquals(View.GONE, view.find(R.id.team_members_list).visibility)
        assertEquals(View.GONE, view.find(R.id.account_management_button).visibility)
        assertEquals(View.VISIBLE, view.find(R.id.get_more_time_button).visibility)
    }

    /**
     * Reads a string from the application's resources, so the test compares against the app's own
     * text.
     */
    private fun activityString(id: Int) = RuntimeEnvironment.getApplication().getString(id)
}
