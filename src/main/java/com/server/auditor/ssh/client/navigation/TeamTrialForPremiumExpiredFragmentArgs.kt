/*
 * Navigation arguments that round-trip through a Bundle under a single key.
 */
package com.server.auditor.ssh.client.navigation

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Arguments of TeamTrialForPremiumExpiredFragment: teamTrialData shows the screen without team data.
 */
data class TeamTrialForPremiumExpiredFragmentArgs(val teamTrialData: Boolean = false) : NavArgs {

    fun toBundle(): Bundle = Bundle().apply { putBoolean("teamTrialData", teamTrialData) }

    companion object {
        /**
         * A bundle without the key gives false, the same as the default.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): TeamTrialForPremiumExpiredFragmentArgs =
            TeamTrialForPremiumExpiredFragmentArgs(bundle.getBoolean("teamTrialData", false))
    }
}
