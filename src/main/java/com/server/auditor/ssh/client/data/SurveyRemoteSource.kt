/*
 * Asks a store app to open the market URI built from the app's own package name, starting it from
 * the application context.
 */
package com.server.auditor.ssh.client.data

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.server.auditor.ssh.client.app.TermiusApplication

/**
 * Opens the app's page in the store, where the user leaves the review.
 */
class SurveyRemoteSource {

    fun openStorePage() {
        val context = TermiusApplication.getAppContext()
        // NEW_TASK is needed because the start comes from the application context, not from an
        // activity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w("SurveyRemoteSource", "No store app", e)
        }
    }
}
