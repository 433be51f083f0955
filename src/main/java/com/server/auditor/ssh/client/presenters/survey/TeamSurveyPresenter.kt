/*
 * Runs a team survey screen. On first attach it shows loading and the survey message, tracks the
 * open event and starts the review interactor, whose callback decides whether a store review is
 * wanted. The chosen rating, the typed comment and that review flag are mutable state, read
 * whenever the button state is rebuilt or a result is sent. Each closing action sends the survey
 * with an interaction type, then closes the view.
 */
package com.server.auditor.ssh.client.presenters.survey

import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.SAFactory
import com.server.auditor.ssh.client.app.AppStorage
import com.server.auditor.ssh.client.data.SurveyAnalytics
import com.server.auditor.ssh.client.data.SurveyRemoteSource
import com.server.auditor.ssh.client.data.SurveyRepository
import com.server.auditor.ssh.client.interactors.survey.SendSurveyUseCase
import com.server.auditor.ssh.client.interactors.survey.SurveyReviewInteractor
import com.server.auditor.ssh.client.ui.survey.team.TeamSurveyView
import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope

class TeamSurveyPresenter(
    private val surveyId: Int,
    private var rating: Int,
    private val surveyMessage: String
) : MvpPresenter<TeamSurveyView>(), SurveyReviewInteractor.Listener {
    private val analytics = SurveyAnalytics(AvoAnalytics.getInstance())
    private val sendSurveyUseCase = SendSurveyUseCase(
        SAFactory.getInstance().syncServiceHelper,
        AppComponents.apiProvider(),
        analytics
    )

    private val reviewInteractor = SurveyReviewInteractor(
        repository = SurveyRepository(
            sensitiveKeyValueRepository = AppStorage.getInstance().sensitiveKeyValueRepository,
            dispatcher = Dispatchers.IO
        ),
        remoteSource = SurveyRemoteSource(),
        listener = this
    )

    private var comment: String = ""
    /**
     * Stays true until the interactor answers, so a rating above 2 chosen before then shows
     * LeaveReview.
     */
    private var reviewNeeded: Boolean = true

    // The rating sent to the server is one-based
    private fun nextRating(): Int = rating + 1

    override fun onFirstViewAttach() {
        // The work runs in order inside one coroutine, so the interactor starts only after the
        // message is shown and the open is tracked.
        presenterScope.launch {
            viewState.showLoading()
            viewState.showSurveyMessage(surveyMessage)
            analytics.trackOpened()
            reviewInteractor.start()
        }
    }

    /**
     * Both interactor callbacks reapply the current rating so the button reflects the new review
     * flag without another emoji click.
     */
    override fun onReviewNeeded() {
        reviewNeeded = true
        presenterScope.launch {
            applyRating(rating)
        }
    }

    override fun onReviewNotNeeded() {
        reviewNeeded = false
        presenterScope.launch {
            applyRating(rating)
        }
    }

    fun onEmojiClick(newRating: Int) {
        rating = newRating
        presenterScope.launch {
            applyRating(newRating)
        }
    }

    fun setComment(comment: String) {
        this.comment = comment
    }

    private fun applyRating(value: Int) {
        viewState.showRating(value)

        // Ratings 0 to 2 always get LeaveFeedback; 3 gets LeaveReview while reviewNeeded is true,
        // otherwise Done.
        val buttonState = when {
            value <= 2 -> {
                TeamSurveyView.ReviewButtonState.LeaveFeedback
            }
            value > 2 && reviewNeeded -> {
                TeamSurveyView.ReviewButtonState.LeaveReview
            }
            else -> TeamSurveyView.ReviewButtonState.Done
        }

        viewState.setButtonState(buttonState)
    }

    /**
     * Back sends the same payload as Done, dropping any typed comment.
     */
    fun onBackRequested() {
        presenterScope.launch {
            sendSurveyUseCase.send(
                surveyId = surveyId,
                rating = nextRating(),
                comment = null,
                interactionType = "DISMISSIBLE_FEEDBACK"
            )
            // Closing happens only after send returns, so the view stays open while the result is
            // sent.
            viewState.close()
        }
    }

    fun onDonePressed() {
        presenterScope.launch {
            sendSurveyUseCase.send(
                surveyId = surveyId,
                rating = nextRating(),
                comment = null,
                interactionType = "DISMISSIBLE_FEEDBACK" // Dismissible, no comment
            )
            viewState.close()
        }
    }

    fun onLeaveFeedbackPressed() {
        presenterScope.launch {
            // An empty comment is sent as null rather than an empty string.
            val feedbackComment = if (comment.isNotEmpty()) comment else null

            sendSurveyUseCase.send(
                surveyId = surveyId,
                rating = nextRating(),
                comment = feedbackComment,
                interactionType = "FEEDBACK" // Ask for feedback, can leave comment
            )

            viewState.close()
        }
    }

    fun onLeaveReviewPressed() {
        presenterScope.launch {
            // The review request comes before sending, and success is shown just before closing.
            reviewInteractor.requestReview()

            val feedbackComment = if (comment.isNotEmpty()) comment else null

            sendSurveyUseCase.send(
                surveyId = surveyId,
                rating = nextRating(),
                comment = feedbackComment,
                interactionType = "REVIEW" // Ask for review, can leave comment
            )

            viewState.showSuccess()
            viewState.close()
        }
    }
}
