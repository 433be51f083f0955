package com.server.auditor.ssh.client.app

/**
 * Gives the account that sync stored, for requests made on its behalf.
 */
class SyncServiceHelper {
    fun getApiKey(): ApiKey? = AppStorage.getInstance().apiKey
}
