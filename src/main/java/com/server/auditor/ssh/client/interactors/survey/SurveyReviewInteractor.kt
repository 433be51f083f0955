/*
 * start makes one of the two listener calls, chosen by the stored flag; requestReview opens the
 * store page and then stores the flag, so later starts report onReviewNotNeeded.
 */
package com.server.auditor.ssh.client.interactors.survey

import com.server.auditor.ssh.client.data.SurveyRemoteSource
import com.server.auditor.ssh.client.data.SurveyRepository

/**
 * A store review is asked for once: after that the survey offers Done instead.
 */
class SurveyReviewInteractor(
    private val repository: SurveyRepository,
    private val remoteSource: SurveyRemoteSource,
    private val listener: Listener
) {
    interface Listener {
        fun onReviewNeeded()
        fun onReviewNotNeeded()
    }

    suspend fun start() {
        if (repository.isReviewRequested()) listener.onReviewNotNeeded() else listener.onReviewNeeded()
    }

    suspend fun requestReview() {
        remoteSource.openStorePage()
        // The flag is stored even when no store app opened, since openStorePage only logs that
        // case.
        repository.setReviewRequested()
    }
}
