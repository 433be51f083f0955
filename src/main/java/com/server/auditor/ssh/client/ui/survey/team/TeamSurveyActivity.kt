/*
 * Shows one team survey and passes every user action to its presenter, which answers through the
 * TeamSurveyView methods here. The survey id, starting rating and message come from launch extras.
 * The five rating buttons, the comment box and the back gesture report to the presenter. The
 * presenter switches the single action button between feedback, review and done, or hides it
 * behind a progress view while loading.
 */
package com.server.auditor.ssh.client.ui.survey.team

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.addCallback
import androidx.core.widget.doAfterTextChanged
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.presenters.survey.TeamSurveyPresenter
import moxy.MvpAppCompatActivity
import moxy.ktx.moxyPresenter

/**
 * The team survey: a message, five ratings, a comment and one action button.
 */
class TeamSurveyActivity : MvpAppCompatActivity(R.layout.team_survey_activity), TeamSurveyView {

    private val presenter by moxyPresenter {
        // Missing extras fall back to id 0, rating 0 and an empty message.
        TeamSurveyPresenter(
            intent.getIntExtra(EXTRA_SURVEY_ID, 0),
            intent.getIntExtra(EXTRA_RATING, 0),
            intent.getStringExtra(EXTRA_SURVEY_MESSAGE) ?: ""
        )
    }
    /**
     * A button's position in this array is the rating it stands for, from 0 to 4.
     */
    private val ratingButtons = intArrayOf(R.id.rating_0, R.id.rating_1, R.id.rating_2, R.id.rating_3, R.id.rating_4)

    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout passed to the constructor is inflated in super.onCreate, so the views looked
        // up below exist only after this call.
        super.onCreate(savedInstanceState)
        ratingButtons.forEachIndexed { rating, id ->
            findViewById<Button>(id).setOnClickListener { presenter.onEmojiClick(rating) }
        }
        findViewById<EditText>(R.id.survey_comment).doAfterTextChanged { presenter.setComment(it?.toString() ?: "") }
        // The callback is tied to this activity's lifecycle. While it is registered, back no
        // longer finishes the screen by itself, so leaving depends on the presenter calling close.
        onBackPressedDispatcher.addCallback(this) { presenter.onBackRequested() }
    }

    override fun showLoading() {
        findViewById<View>(R.id.survey_progress).visibility = View.VISIBLE
        findViewById<View>(R.id.survey_action_button).visibility = View.GONE
    }

    override fun showSurveyMessage(message: String) {
        findViewById<TextView>(R.id.survey_message).text = message
    }

    override fun showRating(rating: Int) {
        // Exactly one button is marked for a rating from 0 to 4, and any other value clears them
        // all.
        ratingButtons.forEachIndexed { index, id -> findViewById<View>(id).isSelected = index == rating }
    }

    override fun setButtonState(state: TeamSurveyView.ReviewButtonState) {
        findViewById<View>(R.id.survey_progress).visibility = View.GONE
        // Each state sets a new click listener that replaces the previous one, so a press only
        // reaches the handler of the current state.
        findViewById<Button>(R.id.survey_action_button).apply {
            visibility = View.VISIBLE
            when (state) {
                TeamSurveyView.ReviewButtonState.LeaveFeedback -> {
                    setText(R.string.survey_leave_feedback)
                    setOnClickListener { presenter.onLeaveFeedbackPressed() }
                }
                TeamSurveyView.ReviewButtonState.LeaveReview -> {
                    setText(R.string.survey_leave_review)
                    setOnClickListener { presenter.onLeaveReviewPressed() }
                }
                TeamSurveyView.ReviewButtonState.Done -> {
                    setText(R.string.survey_done)
                    setOnClickListener { presenter.onDonePressed() }
                }
            }
        }
    }

    override fun close() {
        finish()
    }

    override fun showSuccess() {
        Toast.makeText(this, R.string.survey_thank_you, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val EXTRA_SURVEY_ID = "surveyId"
        const val EXTRA_RATING = "rating"
        const val EXTRA_SURVEY_MESSAGE = "surveyMessage"
    }
}
