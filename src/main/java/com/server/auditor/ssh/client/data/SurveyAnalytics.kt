/*
 * Sends the survey events through AvoAnalytics; the sent event carries the interaction type in its
 * name, so type X gives Team Survey Sent: X.
 */
package com.server.auditor.ssh.client.data

import com.server.auditor.ssh.client.utils.analytics.AvoAnalytics

class SurveyAnalytics(private val avoAnalytics: AvoAnalytics) {

    fun trackOpened() = avoAnalytics.track("Team Survey Opened")

    fun trackSent(interactionType: String) = avoAnalytics.track("Team Survey Sent: $interactionType")
}
