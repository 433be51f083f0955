/*
 * Keeps one flag in the sensitive storage and reads and writes it on the given dispatcher; it
 * reads false until setReviewRequested stores true, and nothing here clears it.
 */
package com.server.auditor.ssh.client.data

import android.content.SharedPreferences
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Keeps whether the user was already asked for a store review.
 */
class SurveyRepository(
    private val sensitiveKeyValueRepository: SharedPreferences,
    private val dispatcher: CoroutineContext
) {
    suspend fun isReviewRequested(): Boolean = withContext(dispatcher) {
        sensitiveKeyValueRepository.getBoolean(REVIEW_REQUESTED, false)
    }

    suspend fun setReviewRequested() = withContext(dispatcher) {
        // apply updates the in-memory value at once and writes it to disk in the background.
        sensitiveKeyValueRepository.edit().putBoolean(REVIEW_REQUESTED, true).apply()
    }

    private companion object {
        const val REVIEW_REQUESTED = "survey_review_requested"
    }
}
