/*
 * Posts one survey answer as a JSON map to the survey/answer path with the account from
 * SyncServiceHelper, on the background context. The sent event is recorded only when the server
 * accepted the answer.
 */
package com.server.auditor.ssh.client.interactors.survey

import com.server.auditor.ssh.client.app.ApiClient
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.SyncServiceHelper
import com.server.auditor.ssh.client.data.SurveyAnalytics
import kotlinx.coroutines.withContext

/**
 * Sends the survey answer for the stored account; without an account nothing is sent.
 */
class SendSurveyUseCase(
    private val syncServiceHelper: SyncServiceHelper,
    private val apiClient: ApiClient,
    private val analytics: SurveyAnalytics
) {
    suspend fun send(surveyId: Int, rating: Int, comment: String?, interactionType: String) {
        // With no stored account it returns before building or posting anything, and no event is
        // tracked.
        val apiKey = syncServiceHelper.getApiKey() ?: return
        val answer = mapOf(
            "survey_id" to surveyId,
            "rating" to rating,
            "comment" to comment,
            "interaction_type" to interactionType
        )
        val sent = withContext(AppComponents.getBackgroundContext()) {
            apiClient.post("survey/answer", apiKey, answer)
        }
        // post gives false both for a rejected response and for a network IO failure, so neither
        // case is tracked.
        if (sent) {
            analytics.trackSent(interactionType)
        }
    }
}
