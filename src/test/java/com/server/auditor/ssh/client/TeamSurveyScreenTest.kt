/*
 * Tests TeamSurveyActivity under Robolectric against the local ApiServer. Before any screen opens,
 * each test stores an account and points the app's base URL at the server. open then builds the
 * screen from survey id, rating and message extras. Tests rate, press the action button or press
 * back. sentAnswer waits for the screen to finish and the single POST to arrive, then returns its
 * parsed JSON body.
 */
package com.server.auditor.ssh.client

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import com.server.auditor.ssh.client.ui.survey.team.TeamSurveyActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.ApiServer

@RunWith(RobolectricTestRunner::class)
class TeamSurveyScreenTest {

    /**
     * A fresh server per test, so received() only holds that test's requests.
     */
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        storeAccount()
        // Must run before open, since the base URL setting is written here.
        server = startApiServer()
    }

    @After
    fun stopServer() = server.stop()

    private fun open(rating: Int): TeamSurveyActivity {
        val intent = Intent()
            .putExtra(TeamSurveyActivity.EXTRA_SURVEY_ID, 7)
            .putExtra(TeamSurveyActivity.EXTRA_RATING, rating)
            .putExtra(TeamSurveyActivity.EXTRA_SURVEY_MESSAGE, "How is your team doing?")
        val activity = Robolectric.buildActivity(TeamSurveyActivity::class.java, intent).setup().get()
        // Returns only once the action button is shown, so no test acts on the screen before that.
        waitUntil { activity.findViewById<View>(R.id.survey_action_button).visibility == View.VISIBLE }
        return activity
    }

    private fun TeamSurveyActivity.button() = findViewById<Button>(R.id.survey_action_button)

    private fun TeamSurveyActivity.rate(rating: Int) {
        // Index 0 to 4 picks rating_0 to rating_4, and anything else throws. The idle after the
        // click lets the button label update.
        findViewById<View>(intArrayOf(R.id.rating_0, R.id.rating_1, R.id.rating_2, R.id.rating_3, R.id.rating_4)[rating]).performClick()
        waitUntil { true }
    }

    /** Waits until the screen closed and the server got the answer, and returns that answer. */
    private fun sentAnswer(activity: TeamSurveyActivity): Map<*, *> {
        waitUntil { activity.isFinishing && server.received().isNotEmpty() }
        // single() fails the test if more than one request came in.
        val request = server.received().single()
        assertEquals("/survey/answer", request.path())
        assertEquals("ApiKey alice:secret-key", request.authorization())
        // Gson reads JSON numbers into a Map as Doubles, which is why the tests compare 7.0 and
        // 2.0.
        return Gson().fromJson(request.body(), Map::class.java)
    }

    @Test
    fun showsMessageAndRating() {
        // The rating extra decides which rating view starts selected.
        val activity = open(rating = 3)
        assertEquals("How is your team doing?", activity.findViewById<TextView>(R.id.survey_message).text.toString())
        assertTrue(activity.findViewById<View>(R.id.rating_3).isSelected)
    }

    @Test
    fun buttonFollowsRatingAndWhetherAReviewWasAsked() {
        val activity = open(rating = 2)
        // Ratings 2 and 0 give the feedback label and 3 gives the review label, so the label
        // follows the last rating chosen.
        assertEquals("Leave feedback", activity.button().text.toString())
        activity.rate(3)
        assertEquals("Leave a review", activity.button().text.toString())
        activity.rate(0)
        assertEquals("Leave feedback", activity.button().text.toString())

        // A second screen is opened after the flag is set, and with it even rating 4 shows Done.
        sensitive().edit().putBoolean("survey_review_requested", true).commit()
        val reviewed = open(rating = 4)
        assertEquals("Done", reviewed.button().text.toString())
    }

    @Test
    fun leaveFeedbackSendsOneBasedRatingAndComment() {
        val activity = open(rating = 1)
        activity.findViewById<EditText>(R.id.survey_comment).setText("More seats")
        activity.button().performClick()
        // The rating extra 1 is sent as 2: the screen's zero-based index goes out one-based.
        assertEquals(mapOf("survey_id" to 7.0, "rating" to 2.0, "comment" to "More seats", "interaction_type" to "FEEDBACK"), sentAnswer(activity))
    }

    @Test
    fun leaveFeedbackWithoutCommentSendsNoComment() {
        val activity = open(rating = 0)
        activity.button().performClick()
        val answer = sentAnswer(activity)
        // A missing comment key and a null value both read as null here.
        assertEquals(null, answer["comment"])
        assertEquals("FEEDBACK", answer["interaction_type"])
    }

    @Test
    fun leaveReviewOpensStoreSendsReviewAndThanks() {
        val activity = open(rating = 4)
        activity.button().performClick()
        assertEquals("REVIEW", sentAnswer(activity)["interaction_type"])
        // The store intent is read from the application's shadow, not the activity's.
        val store = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.server.auditor.ssh.client", store.dataString)
        assertEquals("Thank you for your review!", ShadowToast.getTextOfLatestToast())
        // The review path also sets the flag that later turns the button into Done.
        assertTrue(sensitive().getBoolean("survey_review_requested", false))
    }

    @Test
    fun doneSendsDismissibleFeedback() {
        // With the flag set before opening, rating 3 is sent as 4.0 and the typed comment is
        // dropped.
        sensitive().edit().putBoolean("survey_review_requested", true).commit()
        val activity = open(rating = 3)
        activity.findViewById<EditText>(R.id.survey_comment).setText("ignored")
        activity.button().performClick()
        val answer = sentAnswer(activity)
        assertEquals("DISMISSIBLE_FEEDBACK", answer["interaction_type"])
        assertEquals(null, answer["comment"])
        assertEquals(4.0, answer["rating"])
    }

    @Test
    fun backSendsDismissibleFeedback() {
        val activity = open(rating = 2)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("DISMISSIBLE_FEEDBACK", sentAnswer(activity)["interaction_type"])
    }

    @Test
    fun withoutAccountNothingIsSent() {
        // Clearing the sensitive store removes username and api_key, so the back press closes the
        // screen without sending any request.
        sensitive().edit().clear().commit()
        val activity = open(rating = 2)
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { activity.isFinishing }
        assertTrue(server.received().isEmpty())
    }
}
