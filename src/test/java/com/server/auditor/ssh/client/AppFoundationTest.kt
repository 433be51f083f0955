/*
 * Robolectric checks of the app settings together with the API client, and of the team-trial
 * timing rules.
 */
package com.server.auditor.ssh.client

import android.content.ContextWrapper
import android.preference.PreferenceManager
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.ApiKey
import com.server.auditor.ssh.client.app.SharedPreferencesAppSettings
import com.server.auditor.ssh.client.encryption.storage.SettingsModule
import com.server.auditor.ssh.client.subscription.FetchingAccountActivity
import com.server.auditor.ssh.client.utils.TrialStateHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppFoundationTest {

    @Test
    fun settingsReadTheApplicationsDefaultPreferencesWhicheverContext() {
        val application = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(FetchingAccountActivity::class.java).setup().get()
        // Before any server starts, settings built from an activity context give the default base
        // URL.
        assertEquals("https://api.vendor.example/", SettingsModule().provideAppSettings(activity).apiBaseUrl)

        val server = startApiServer()
        try {
            val url = PreferenceManager.getDefaultSharedPreferences(application)
                .getString(SharedPreferencesAppSettings.API_BASE_URL, null)
            // Once the test server runs, settings built from a wrapped context must match the URL
            // in the application's default preferences, so every kind of context reads the same
            // store.
            assertEquals(url, SettingsModule().provideAppSettings(ContextWrapper(activity)).apiBaseUrl)
            assertTrue(AppComponents.apiProvider().post("subscription/refresh", ApiKey("alice", "k"), emptyMap<String, Any>()))
            // Exactly one request arrived, and its authorization header is ApiKey followed by user
            // and key joined by a colon.
            assertEquals("ApiKey alice:k", server.received().single().authorization())
        } finally {
            server.stop()
        }
    }

    @Test
    fun expiredScreenIsDueOnceTheTrialEndedAndDecideLaterIsADayOld() {
        val helper = TrialStateHelper()
        val now = 10_000_000_000L
        val day = 86_400_000L
        assertFalse(helper.isTeamTrialEnded(0, now))
        assertFalse(helper.isTeamTrialEnded(now + 1, now))
        // The ended check is inclusive: an end time equal to now has ended, while 0 means no
        // trial.
        assertTrue(helper.isTeamTrialEnded(now, now))
        // With a day of 86,400,000 ms, a decide-later exactly one day before now leaves a gap of
        // 86,400,000, so the screen is due. One ms later the gap is 86,399,999 and it is not.
        assertTrue(helper.isExpiredScreenDue(now - 1, now - day, now))
        assertFalse(helper.isExpiredScreenDue(now - 1, now - day + 1, now))
        assertFalse(helper.isExpiredScreenDue(0, 0, now))
    }
}
