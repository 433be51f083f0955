package com.server.auditor.ssh.client.subscription

import androidx.appcompat.app.AppCompatActivity
import com.server.auditor.ssh.client.R

/**
 * Shown while the account is fetched. No account server is reached here, so it ends with back
 * (RESULT_CANCELED).
 */
class FetchingAccountActivity : AppCompatActivity(R.layout.fetching_account_activity)
