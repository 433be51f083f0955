/*
 * Screen contract for the team survey. Loading, message, rating and button state are kept and
 * replayed on reattach, while closing and the thank-you toast run once.
 */
package com.server.auditor.ssh.client.ui.survey.team

import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface TeamSurveyView : MvpView {

    enum class ReviewButtonState { LeaveFeedback, LeaveReview, Done }

    @AddToEndSingle
    fun showLoading()

    @AddToEndSingle
    fun showSurveyMessage(message: String)

    @AddToEndSingle
    fun showRating(rating: Int)

    @AddToEndSingle
    fun setButtonState(state: ReviewButtonState)

    @OneExecution
    fun close()

    @OneExecution
    fun showSuccess()
}
